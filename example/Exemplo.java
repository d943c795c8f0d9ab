/*
 * Exemplo de chamador do XmlSignUtils: assina um XML, atualiza um TrustStore com GetCA e envia o XML assinado
 * dentro de um envelope SOAP com soapRequest, imprimindo o WSResult de cada chamada. Veja o README.
 *
 * Uso: java -cp target/classes:$(cat target/cp.txt) example/Exemplo.java \
 *          ARQUIVO.xml ID NO PFX SENHA URL
 */

import br.com.galtato.XmlSignUtils.XmlSignUtils;

import java.io.StringReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

public class Exemplo {

    public static void main(String[] args) throws Exception {
        String xml = Files.readString(Paths.get(args[0]));
        String pfx = args[3];
        String senha = args[4];
        URL url = new URL(args[5]);
        XmlSignUtils utils = new XmlSignUtils();

        String assinado = utils.sign(xml, pfx, senha, args[1], args[2]);
        System.out.println("sign: " + assinado);

        //TrustStore do chamador, com a pasta "certificados" ao lado, onde o soapRequest a procura
        Path pasta = Files.createTempDirectory("exemplo");
        Path certificados = Files.createDirectory(pasta.resolve("certificados"));
        String trustStore = pasta.resolve("cacerts").toString();
        int porta = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
        System.out.println("GetCA: " + utils.GetCA(url.getHost(), porta, certificados.toString(), trustStore, pfx, senha));

        String xmlAssinado = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(assinado))).getElementsByTagName("xml").item(0).getTextContent();
        String envelope = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + xmlAssinado + "</soap:Body></soap:Envelope>";
        String connParams = "<ConnParam><URL>" + url + "</URL><TrustStore>" + trustStore + "</TrustStore><Headers>"
                + "<Header><Key>SOAPAction</Key><Value>urn:Enviar</Value></Header>"
                + "<Header><Key>Content-Type</Key><Value>text/xml; charset=utf-8</Value></Header>"
                + "</Headers></ConnParam>";
        System.out.println("soapRequest: " + utils.soapRequest(connParams, envelope, pfx, senha));
    }
}
