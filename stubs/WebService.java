/*
 * STAND-IN (substituto) do web service HTTPS remoto que o XmlSignUtils chama em GetCA e soapRequest.
 * Não é o serviço real: escuta só em localhost, apresenta um certificado autoassinado para localhost
 * (gerado com keytool a cada início), pede o certificado do cliente (aceita qualquer um, sem julgá-lo) e
 * responde a um POST no seu caminho com um envelope SOAP montado com o que recebeu: o corpo enviado e o
 * subject do certificado do cliente. Qualquer outro caminho responde 404.
 *
 * Uso: java stubs/WebService.java PORTA [CAMINHO]
 * (PORTA 0 escolhe uma porta livre; CAMINHO padrão: /ws)
 */

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class WebService {

    private static final char[] SENHA = "changeit".toCharArray();

    public static void main(String[] args) throws Exception {
        int porta = Integer.parseInt(args[0]);
        String caminho = args.length > 1 ? args[1] : "/ws";

        //Gera o certificado autoassinado do servidor
        File pasta = Files.createTempDirectory("webservice").toFile();
        File p12 = new File(pasta, "servidor.p12");
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process kt = new ProcessBuilder(keytool, "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "30", "-storetype", "PKCS12",
                "-keystore", p12.getPath(), "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        if (kt.waitFor() != 0) {
            throw new IllegalStateException("keytool falhou");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(p12)) {
            ks.load(in, SENHA);
        }
        p12.delete();
        pasta.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, SENHA);

        //Aceita qualquer certificado de cliente
        TrustManager qualquer = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), new TrustManager[]{qualquer}, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ctx) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters sp = getSSLContext().getDefaultSSLParameters();
                sp.setWantClientAuth(true);
                params.setSSLParameters(sp);
            }
        });
        server.createContext("/", ex -> {
            byte[] corpo = ex.getRequestBody().readAllBytes();
            int status;
            String resposta;
            if (!ex.getRequestURI().getPath().equals(caminho)) {
                status = 404;
                resposta = "Caminho não encontrado: " + ex.getRequestURI().getPath();
            } else if (!"POST".equals(ex.getRequestMethod())) {
                status = 405;
                resposta = "Use POST";
            } else {
                String subject;
                try {
                    subject = ((X509Certificate) ((HttpsExchange) ex).getSSLSession().getPeerCertificates()[0])
                            .getSubjectX500Principal().getName();
                } catch (SSLPeerUnverifiedException e) {
                    subject = "";
                }
                status = 200;
                resposta = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><Resposta>"
                        + "<Certificado>" + escape(subject) + "</Certificado>"
                        + "<Recebido>" + escape(new String(corpo, StandardCharsets.UTF_8)) + "</Recebido>"
                        + "</Resposta></soap:Body></soap:Envelope>";
                ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
            }
            byte[] bytes = resposta.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.out.println("WebService pronto em https://localhost:" + server.getAddress().getPort() + caminho);
    }

    private static String escape(String texto) {
        return texto.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
