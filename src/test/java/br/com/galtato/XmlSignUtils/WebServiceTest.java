/*
 * Tests GetCA and soapRequest against a local HTTPS service started as a separate java process on
 * a free port, which is read from the line the service prints once ready. GetCA is expected to
 * build a truststore holding every JRE cacerts alias, each .cer file from the given folder and the
 * server certificate, and to return TS-403 or GC-404 on bad input. soapRequest is checked for an
 * echoed response, a 404 path, a URL without a port and a corrupt truststore. The class-rule
 * folder holds every PFX, truststore and certificate folder, and the service process is destroyed
 * after all tests.
 */
package br.com.galtato.XmlSignUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

/**
 * GetCA e soapRequest contra o stand-in do web service em stubs/WebService.java, iniciado do seu próprio arquivo.
 */
public class WebServiceTest {

    /**
     * Default JRE truststore; getCAAtualizaTrustStore requires each of its aliases to be present
     * in the new truststore, and both are opened with changeit.
     */
    private static final String CACERTS = System.getProperty("java.home") + File.separator + "lib" + File.separator
            + "security" + File.separator + "cacerts";

    @ClassRule
    public static TemporaryFolder pasta = new TemporaryFolder();

    private static Process stub;
    private static int porta;
    private static File pfx;

    private static Process stub(String porta) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Runs the service's source file directly with the java launcher, so the relative path
        // only resolves when the working directory is the project root. Stderr goes to the test
        // output, while stdout stays readable for pronto.
        return new ProcessBuilder(java, "stubs/WebService.java", porta).redirectError(ProcessBuilder.Redirect.INHERIT).start();
    }

    /** A linha "WebService pronto em ..." do stub, ou null se ele não subiu. */
    private static String pronto(Process processo) throws Exception {
        // Blocks until the service prints its first line; readLine gives null if the process ends
        // without printing, as when the port cannot be bound.
        return new BufferedReader(new InputStreamReader(processo.getInputStream())).readLine();
    }

    @BeforeClass
    public static void iniciaStub() throws Exception {
        pfx = Ambiente.pfx(pasta.getRoot(), "cliente");
        stub = stub("0");
        String linha = pronto(stub);
        porta = Integer.parseInt(linha.replaceAll(".*:(\\d+)/.*", "$1"));
    }

    @AfterClass
    public static void paraStub() {
        stub.destroy();
    }

    @Test
    public void getCAAtualizaTrustStore() throws Exception {
        File certDir = pasta.newFolder();
        File outro = Ambiente.pfx(pasta.getRoot(), "outro");
        // Stores a second self-signed certificate in DER form so GetCA has a file to import; it is
        // expected under the alias outro.cer, the file name.
        Files.write(new File(certDir, "outro.cer").toPath(), Ambiente.carrega(outro, Ambiente.SENHA).getCertificate("outro").getEncoded());
        File caCerts = new File(pasta.getRoot(), "getca-cacerts");

        String r = new XmlSignUtils().GetCA("localhost", porta, certDir.getPath(), caCerts.getPath(), pfx.getPath(), Ambiente.SENHA);
        // The error code is passed as the assertion message, so a failing call shows which code it
        // returned.
        assertNull(r, Ambiente.codigo(r));
        assertEquals("true", Ambiente.xml(r));
        KeyStore ts = Ambiente.carrega(caCerts, "changeit");
        KeyStore jre = Ambiente.carrega(new File(CACERTS), "changeit");
        for (String alias : Collections.list(jre.aliases())) {
            assertTrue(alias, ts.containsAlias(alias));
        }
        assertTrue(ts.containsAlias("outro.cer"));
        // The server's certificate is expected under its subject as the alias.
        assertTrue(ts.containsAlias("CN=localhost"));
    }

    @Test
    public void getCAErros() throws Exception {
        File certDir = pasta.newFolder();
        // Bytes that are not a certificate make GetCA stop with TS-403.
        Files.write(new File(certDir, "quebrado.cer").toPath(), "não é certificado".getBytes("UTF-8"));
        String r = new XmlSignUtils().GetCA("localhost", porta, certDir.getPath(),
                new File(pasta.getRoot(), "ts403").getPath(), pfx.getPath(), Ambiente.SENHA);
        assertEquals("TS-403", Ambiente.codigo(r));

        //PKCS12 só com certificado, sem chave
        KeyStore semChave = KeyStore.getInstance("PKCS12");
        // load(null, null) starts an empty keystore that receives only a certificate entry, so
        // this PFX has no private key and GetCA answers GC-404.
        semChave.load(null, null);
        semChave.setCertificateEntry("cert", Ambiente.carrega(pfx, Ambiente.SENHA).getCertificate("cliente"));
        File semChaveArq = new File(pasta.getRoot(), "semchave.p12");
        semChave.store(new FileOutputStream(semChaveArq), Ambiente.SENHA.toCharArray());
        r = new XmlSignUtils().GetCA("localhost", porta, pasta.newFolder().getPath(),
                new File(pasta.getRoot(), "gc404").getPath(), semChaveArq.getPath(), Ambiente.SENHA);
        assertEquals("GC-404", Ambiente.codigo(r));
    }

    private String soapRequest(String caminho, String envelope) throws Exception {
        // Uses a new folder on each call, so the request starts with no truststore.
        return soapRequest("https://localhost:" + porta + caminho, pasta.newFolder(), envelope);
    }

    private String soapRequest(String url, File pastaTs, String envelope) throws Exception {
        // soapRequest looks for the certificados folder next to the cacerts file, so it is created
        // first.
        new File(pastaTs, "certificados").mkdir();
        String connParams = "<ConnParam><URL>" + url + "</URL>"
                + "<TrustStore>" + new File(pastaTs, "cacerts").getPath() + "</TrustStore><Headers>"
                + "<Header><Key>SOAPAction</Key><Value>urn:Enviar</Value></Header>"
                + "<Header><Key>Content-Type</Key><Value>text/xml; charset=utf-8</Value></Header>"
                + "</Headers></ConnParam>";
        return new XmlSignUtils().soapRequest(connParams, envelope, pfx.getPath(), Ambiente.SENHA);
    }

    @Test
    public void soapRequestDevolveResposta() throws Exception {
        String envelope = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body><Enviar>1</Enviar></soap:Body></soap:Envelope>";
        String r = soapRequest("/ws", envelope);
        assertNull(r, Ambiente.codigo(r));
        Document resposta = Ambiente.parse(Ambiente.xml(r));
        assertEquals("CN=cliente", resposta.getElementsByTagName("Certificado").item(0).getTextContent());
        // The service echoes the posted body in Recebido, so equality shows that the envelope was
        // sent unchanged; Certificado shows that the client certificate from the PFX was
        // presented.
        assertEquals(envelope, resposta.getElementsByTagName("Recebido").item(0).getTextContent());
    }

    @Test
    public void soapRequestCaminhoInexistente() throws Exception {
        // The service answers 404 for any path other than /ws, which comes back as Http-404.
        assertEquals("Http-404", Ambiente.codigo(soapRequest("/nada", "<a/>")));
    }

    @Test
    public void soapRequestUrlSemPorta() throws Exception {
        Process stub443 = stub("443");
        try {
            // A URL without a port must fall back to 443, so a second service is started there; if
            // it cannot bind, pronto gives null and Assume skips the test instead of failing it.
            Assume.assumeNotNull(pronto(stub443)); //A porta 443 pede root e deve estar livre
            String r = soapRequest("https://localhost/ws", pasta.newFolder(), "<a/>");
            assertNull(r, Ambiente.codigo(r));
        } finally {
            stub443.destroy();
        }
    }

    @Test
    public void soapRequestRegeneraTrustStoreCorrompido() throws Exception {
        File pastaTs = pasta.newFolder();
        // Bytes that do not form a keystore; the result of the first call is ignored, and only the
        // second call is asserted.
        Files.write(new File(pastaTs, "cacerts").toPath(), "corrompido".getBytes("UTF-8"));
        String url = "https://localhost:" + porta + "/ws";
        soapRequest(url, pastaTs, "<a/>");
        //Regenerado, o TrustStore recebe o certificado do servidor na chamada seguinte
        String r = soapRequest(url, pastaTs, "<a/>");
        assertNull(r, Ambiente.codigo(r));
    }
}
