package br.com.galtato.XmlSignUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.security.KeyStore;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Apoio dos testes: cria um PFX com keytool, como um chamador faria, e lê o WSResult devolvido.
 */
final class Ambiente {

    static final String SENHA = "segredo";

    private Ambiente() {
    }

    /** Cria com keytool um PKCS12 com uma chave RSA e certificado autoassinado de subject CN=nome. */
    static File pfx(File pasta, String nome) throws Exception {
        File arquivo = new File(pasta, nome + ".pfx");
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", nome, "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=" + nome, "-validity", "2", "-storetype", "PKCS12", "-keystore", arquivo.getPath(),
                "-storepass", SENHA, "-keypass", SENHA).redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("keytool falhou");
        }
        return arquivo;
    }

    /** Carrega um KeyStore (PKCS12 ou JKS) do arquivo. */
    static KeyStore carrega(File arquivo, String senha) throws Exception {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        try (FileInputStream in = new FileInputStream(arquivo)) {
            ks.load(in, senha.toCharArray());
        }
        return ks;
    }

    static Document parse(String xml) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        return dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    /** O conteúdo do elemento xml do WSResult. */
    static String xml(String wsResult) throws Exception {
        return parse(wsResult).getElementsByTagName("xml").item(0).getTextContent();
    }

    /** O Codigo do erro do WSResult, ou null se não houver erro. */
    static String codigo(String wsResult) throws Exception {
        org.w3c.dom.NodeList codigos = parse(wsResult).getElementsByTagName("Codigo");
        return codigos.getLength() == 0 ? null : codigos.item(0).getTextContent();
    }
}
