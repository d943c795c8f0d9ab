/*
 * Signs XML documents with an enveloped XML signature using the key in a PKCS12 file, keeps a
 * truststore file up to date, and sends SOAP payloads over HTTPS with a client certificate. Both
 * sign overloads parse the text, find and mark the target element through getElement, build the
 * SignedInfo through getSignedInfo and getTransforms, then serialize the signed DOM. GetCA fills
 * the truststore file from the JRE cacerts, from a folder of certificate files and, when a host is
 * given, from the chain that SavingTrustManager captures inside getRemoteServerCerts. soapRequest
 * runs GetCA for its endpoint before it loads both stores, builds an SSL context and posts the
 * data. Results and errors come back as a WsResult turned into text by the inherited writeXML; a
 * hand-built XML string is returned only when that step itself fails.
 */
package br.com.galtato.XmlSignUtils;

import br.com.galtato.entities.ConnParam;
import br.com.galtato.entities.WsResult;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Classe que trabalha com assinatura de arquivos XML, manipulando diretamente o Document, sem utilizar XPath.
 * O nó a ser assinado é procurado primeiro pelo Id; se não for encontrado, procura entre os nós do tipo nodeName
 * um atributo cujo valor seja o Id informado.
 */
public class XmlSignUtils extends WsResult {

    /**
     * Password used to open the JRE cacerts file and to load and save every truststore file this
     * class writes, so the files it creates share that password.
     */
    private static final String PASWD = "changeit";
    /**
     * Char-array form of PASWD, the type that KeyStore.load and KeyStore.store expect.
     */
    private static final char[] PASSPHRASE = PASWD.toCharArray();
    /**
     * Timeout in milliseconds (10000 ms = 10 s); used as the read timeout of the probe socket in
     * getRemoteServerCerts and as the connect timeout in soapRequest.
     */
    private static final int TIMEOUT_WS = 10000;
    /**
     * Built from the running JVM's java.home, so the seed store depends on which JRE executes the
     * code; read whenever a truststore file must be created or rebuilt.
     */
    private static final String DEFAULT_CA = System.getProperty("java.home") + File.separator + "lib" + File.separator
            + "security" + File.separator + "cacerts"; //O cacerts padrão da JRE

    /**
     * Método para assinar xmls
     *
     * @param XMLStr Arquivo XML em texto
     * @param keyStorePath Caminho para o arquivo PFX/p12
     * @param PasswdPFX Senha do PFX/p12
     * @param ReferenceURI valor do Id que identifica o elemento a ser assinado. Se não houver um elemento com este Id
     * será procurado entre os nós <code>nodeName</code> um atributo com este valor
     * @param nodeName tipo do nó a ser assinado, usado quando o xml não possuir um elemento marcado com o Id
     * @param signNode nome do nó onde a assinatura será inserida, deve existir um único nó com este nome
     *
     * @return String com o XML assinado, ou o WsResult com o relatório de erros.
     * @see WsResult
     */
    protected String sign(String XMLStr, String keyStorePath, String PasswdPFX, String ReferenceURI, String nodeName, String signNode) {
        // A single WsResult carries either the signed text or one error entry; each branch below
        // sets its xml and, on failure, its error list before serializing it.
        WsResult wsResult = new WsResult();
        String retorno;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // XML Signature needs to be namespace aware
            dbf.setNamespaceAware(true);
            // Turning off external general and parameter entities keeps the parser from resolving
            // outside content while it reads the caller's XML.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder builder = dbf.newDocumentBuilder();

            // Load the document to sign
            Document doc = builder.parse(new InputSource(new StringReader(XMLStr)));
            
            // Normalization merges adjacent text nodes before the signature is computed, so the
            // digest covers the same tree that is later written out.
            doc.normalizeDocument();

            // Returns the element whose Id or other attribute equals ReferenceURI, with that
            // attribute marked as an ID so the "#" reference in getSignedInfo can resolve it; null
            // if none matches.
            Element el = getElement(ReferenceURI, nodeName, doc);
            
            // These prints go to standard output only; they do not change the result.
            System.out.println("singNode >> " + signNode);
            System.out.println("nodename >> " + nodeName);
            System.out.println("nodeid >> " + ReferenceURI);
            
            // The signature goes inside the node named signNode, so this lookup decides where it
            // lands, not what is signed.
            NodeList nodes = doc.getElementsByTagName(signNode);
            
            System.out.println("nodes");
            System.out.println(nodes.getLength());
            
            // Both conditions are required: exactly one signNode element (zero or two or more give
            // SGN-DOM) and a found target element.
            if (nodes.getLength() == 1 && el != null) {
                System.out.println("tem os dois");
                Node signatureNode = nodes.item(0);
                //Carrega o certificado
                KeyStore ks = KeyStore.getInstance("PKCS12");
                // try-with-resources closes the PFX stream whether or not loading succeeds; a
                // wrong password surfaces as an IOException and ends in the SGN-500 branch.
                try (FileInputStream pfx = new FileInputStream(keyStorePath)) {
                    ks.load(pfx, PasswdPFX.toCharArray());
                }
                // Only the first alias the store lists is used, so a PFX holding several entries
                // signs with whichever entry the enumeration returns first.
                String keyAlias = ks.aliases().nextElement();
                // An empty alias name leads to the SGN-KEY error, with the unsigned input placed
                // back in the result.
                if (!keyAlias.isEmpty()) {
                    // The cast requires the first alias to hold a private key entry; the same PFX
                    // password also unlocks the entry.
                    KeyStore.PrivateKeyEntry pkEntry
                            = (KeyStore.PrivateKeyEntry) ks.getEntry(keyAlias, new KeyStore.PasswordProtection(PasswdPFX.toCharArray()));
                    PrivateKey privateKey = pkEntry.getPrivateKey();
                    X509Certificate cert = (X509Certificate) pkEntry.getCertificate();

                    // Create a DOMSignContext and specify the RSA PrivateKey and
                    // location of the resulting XMLSignature's parent element
                    XMLSignContext dsc = new DOMSignContext(privateKey, signatureNode);
                    // The DOM factory matches the DOMSignContext above, so the signature is
                    // marshalled straight into the parsed document.
                    XMLSignatureFactory sigFac = XMLSignatureFactory.getInstance("DOM");

                    KeyInfoFactory kif = sigFac.getKeyInfoFactory();
                    // KeyInfo carries only the signer's X.509 certificate in one X509Data element,
                    // not the rest of the chain.
                    KeyInfo ki = kif.newKeyInfo(Collections.singletonList(kif.newX509Data(Collections.singletonList(cert))));

                    // Create the XMLSignature (but don't sign it yet)
                    XMLSignature signature = sigFac.newXMLSignature(getSignedInfo(sigFac, ReferenceURI), ki);

                    // Marshal, generate (and sign) the enveloped signature
                    signature.sign(dsc);

                    // The whole document is written out, so the result is the full input with the
                    // Signature element added, not only the signed part.
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    Transformer trans = TransformerFactory.newInstance().newTransformer();
                    // Omitting the declaration makes the output start at the root element.
                    trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                    trans.transform(new DOMSource(doc), new StreamResult(os));
                    // ByteArrayOutputStream.toString decodes with the platform default charset, so
                    // non-ASCII text depends on the JVM's default encoding.
                    retorno = os.toString();
                    // Only CR LF pairs are removed; a lone LF or CR stays in the output.
                    retorno = retorno.replaceAll("\\r\\n", ""); //Remove os retornos de carro
                    wsResult.setXml(retorno);
                    // The signed text is wrapped in a WsResult and serialized, so callers must
                    // read it from that envelope.
                    retorno = writeXML(wsResult);
                } else {
                    // The error result echoes the original unsigned XML, so a caller can tell no
                    // signature was added.
                    wsResult.setXml(XMLStr);
                    WsResult.Erro erro = new WsResult.Erro();
                    erro.setCodigo("SGN-KEY");
                    erro.setTipo("ALIAS");
                    erro.setDescricao("O Certificado fornecido não possui alias ou o valor do alias está vazio, não é possível selecionar a chave privada para assinatura.");
                    WsResult.ErroItem erros = new WsResult.ErroItem();
                    WsResult.Erro[] err = new WsResult.Erro[1];
                    err[0] = erro;
                    erros.setErros(err);
                    wsResult.setErro(erros);
                    retorno = writeXML(wsResult);
                }
            } else {
                // Reached when the target element was not found or signNode did not match exactly
                // one element; the input comes back unchanged.
                wsResult.setXml(XMLStr);
                WsResult.Erro erro = new WsResult.Erro();
                erro.setCodigo("SGN-DOM");
                erro.setTipo("Elemento");
                erro.setDescricao("O elemento não foi encontrado, não foi possível assinar o documento.");
                WsResult.ErroItem erros = new WsResult.ErroItem();
                WsResult.Erro[] err = new WsResult.Erro[1];
                err[0] = erro;
                erros.setErros(err);
                wsResult.setErro(erros);
                retorno = writeXML(wsResult);
            }
        } catch (UnrecoverableEntryException | ParserConfigurationException | IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException | InvalidAlgorithmParameterException | MarshalException | XMLSignatureException | NullPointerException | SAXException | TransformerException | JAXBException ex) {
            // In this error branch the xml field holds the stack trace, and the description
            // repeats the input XML, the keystore path and the Id, with the password replaced by a
            // fixed mask.
            WsResult.Erro erro = new WsResult.Erro();
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            String xml = sw.toString();
            wsResult.setXml(xml);
            erro.setCodigo("SGN-500");
            erro.setTipo("JAVA-Sign");
            erro.setDescricao(ex.getMessage() + "(" + ex.getClass().getName() + ")" + XMLStr + " - " + keyStorePath + " - "
                    + "****" + " - " + ReferenceURI + " - " + nodeName);
            WsResult.ErroItem erros = new WsResult.ErroItem();
            WsResult.Erro[] err = new WsResult.Erro[1];
            err[0] = erro;
            erros.setErros(err);
            wsResult.setErro(erros);
            try {
                retorno = writeXML(wsResult);
            } catch (JAXBException e) {
                // Fallback when writeXML itself throws: a literal string joining both exception
                // messages, built without the serializer.
                retorno = "<WSResult><Erro></Erro><xml>Sign Erro: " + ex.getLocalizedMessage() + " - " + e.getLocalizedMessage() + "<xml/></WSResult>";
            }
        }
        return retorno;
    }
    
    
    /**
     * Método para assinar xmls
     *
     * @param XMLStr Arquivo XML em texto
     * @param keyStorePath Caminho para o arquivo PFX/p12
     * @param PasswdPFX Senha do PFX/p12
     * @param ReferenceURI valor do Id que identifica o elemento a ser assinado. Se não houver um elemento com este Id
     * será procurado entre os nós <code>nodeName</code> um atributo com este valor
     * @param nodeName tipo do nó a ser assinado, usado quando o xml não possuir um elemento marcado com o Id.
     * Se contiver "*", o texto após o "*" é o nome do nó onde a assinatura será inserida; caso contrário a assinatura
     * é inserida no nó pai do elemento assinado
     * 
     * @return String com o XML assinado, ou o WsResult com o relatório de erros.
     * @see WsResult
     */
    public String sign(String XMLStr, String keyStorePath, String PasswdPFX, String ReferenceURI, String nodeName) {
        // A "*" in nodeName splits it in two, e.g. "Pedido*Assinaturas" signs the Pedido element
        // and puts the signature inside the single Assinaturas node; only the first "*" counts.
        int pos = nodeName.indexOf("*");
        if(pos > -1) {
            // Everything after the "*" becomes signNode; an empty suffix such as "Pedido*" gives
            // an empty tag name and, in practice, the SGN-DOM error.
            String signNode = nodeName.substring(pos + 1);
            nodeName = nodeName.substring(0, pos);
            return sign(XMLStr, keyStorePath, PasswdPFX, ReferenceURI, nodeName, signNode);
        }
        
        // From here on, the signature is placed in the parent of the signed element, making it a
        // sibling of that element.
        WsResult wsResult = new WsResult();
        String retorno;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // XML Signature needs to be namespace aware
            dbf.setNamespaceAware(true);
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder builder = dbf.newDocumentBuilder();

            // Load the document to sign
            Document doc = builder.parse(new InputSource(new StringReader(XMLStr)));
            
            doc.normalizeDocument();
            
            Element el = getElement(ReferenceURI, nodeName, doc);
            
            // Unlike the six-argument overload, no signNode count is checked; a null element alone
            // gives SGN-DOM.
            if (el != null) {

                //Carrega o certificado
                KeyStore ks = KeyStore.getInstance("PKCS12");
                try (FileInputStream pfx = new FileInputStream(keyStorePath)) {
                    ks.load(pfx, PasswdPFX.toCharArray());
                }
                String keyAlias = ks.aliases().nextElement();
                if (!keyAlias.isEmpty()) {
                    KeyStore.PrivateKeyEntry pkEntry
                            = (KeyStore.PrivateKeyEntry) ks.getEntry(keyAlias, new KeyStore.PasswordProtection(PasswdPFX.toCharArray()));
                    PrivateKey privateKey = pkEntry.getPrivateKey();
                    X509Certificate cert = (X509Certificate) pkEntry.getCertificate();

                    // Create a DOMSignContext and specify the RSA PrivateKey and
                    // location of the resulting XMLSignature's parent element
                    XMLSignContext dsc = new DOMSignContext(privateKey, el.getParentNode());
                    XMLSignatureFactory sigFac = XMLSignatureFactory.getInstance("DOM");

                    KeyInfoFactory kif = sigFac.getKeyInfoFactory();
                    KeyInfo ki = kif.newKeyInfo(Collections.singletonList(kif.newX509Data(Collections.singletonList(cert))));

                    // Create the XMLSignature (but don't sign it yet)
                    XMLSignature signature = sigFac.newXMLSignature(getSignedInfo(sigFac, ReferenceURI), ki);

                    // Marshal, generate (and sign) the enveloped signature
                    signature.sign(dsc);

                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    Transformer trans = TransformerFactory.newInstance().newTransformer();
                    trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                    trans.transform(new DOMSource(doc), new StreamResult(os));
                    retorno = os.toString();
                    // As in the other overload, only CR LF pairs are stripped before wrapping the
                    // text in the WsResult.
                    retorno = retorno.replaceAll("\\r\\n", ""); //Remove os retornos de carro
                    wsResult.setXml(retorno);
                    retorno = writeXML(wsResult);
                } else {
                    wsResult.setXml(XMLStr);
                    WsResult.Erro erro = new WsResult.Erro();
                    erro.setCodigo("SGN-KEY");
                    erro.setTipo("ALIAS");
                    erro.setDescricao("O Certificado fornecido não possui alias ou o valor do alias está vazio, não é possível selecionar a chave privada para assinatura.");
                    WsResult.ErroItem erros = new WsResult.ErroItem();
                    WsResult.Erro[] err = new WsResult.Erro[1];
                    err[0] = erro;
                    erros.setErros(err);
                    wsResult.setErro(erros);
                    retorno = writeXML(wsResult);
                }
            } else {
                wsResult.setXml(XMLStr);
                WsResult.Erro erro = new WsResult.Erro();
                erro.setCodigo("SGN-DOM");
                erro.setTipo("Elemento");
                erro.setDescricao("O elemento não foi encontrado, não foi possível assinar o documento.");
                WsResult.ErroItem erros = new WsResult.ErroItem();
                WsResult.Erro[] err = new WsResult.Erro[1];
                err[0] = erro;
                erros.setErros(err);
                wsResult.setErro(erros);
                retorno = writeXML(wsResult);
            }
        } catch (UnrecoverableEntryException | ParserConfigurationException | IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException | InvalidAlgorithmParameterException | MarshalException | XMLSignatureException | NullPointerException | SAXException | TransformerException | JAXBException ex) {
            // Same error report as the other overload; nodeName here holds the part before any
            // "*", since a "*" path has already returned.
            WsResult.Erro erro = new WsResult.Erro();
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            String xml = sw.toString();
            wsResult.setXml(xml);
            erro.setCodigo("SGN-500");
            erro.setTipo("JAVA-Sign");
            erro.setDescricao(ex.getMessage() + "(" + ex.getClass().getName() + ")" + XMLStr + " - " + keyStorePath + " - "
                    + "****" + " - " + ReferenceURI + " - " + nodeName);
            WsResult.ErroItem erros = new WsResult.ErroItem();
            WsResult.Erro[] err = new WsResult.Erro[1];
            err[0] = erro;
            erros.setErros(err);
            wsResult.setErro(erros);
            try {
                retorno = writeXML(wsResult);
            } catch (JAXBException e) {
                retorno = "<WSResult><Erro></Erro><xml>Sign Erro: " + ex.getLocalizedMessage() + " - " + e.getLocalizedMessage() + "<xml/></WSResult>";
            }
        }
        return retorno;
    }    

    /**
     * Order matters: the enveloped transform first removes the Signature element from the
     * referenced content, then inclusive canonicalization fixes the bytes that are hashed.
     */
    private List<Transform> getTransforms(XMLSignatureFactory sigFac) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        // Create the Transform for the enveloped signature
        List<Transform> transforms = new ArrayList<>();
        // Without the enveloped transform, placing the signature inside the signed element would
        // change the digest after signing.
        transforms.add(sigFac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null));
        transforms.add(sigFac.newTransform(CanonicalizationMethod.INCLUSIVE, (TransformParameterSpec) null));
        return transforms;
    }
    
    /**
     * Marks the attribute that carries the Id as a DOM ID so that signature reference resolution
     * via "#Id" finds the element.
     */
    private Element getElement(String ReferenceURI, String nodeName, Document doc) {
        // getElementById finds an element only when some attribute is already typed as ID, so
        // after plain parsing the attribute scan below is the usual path.
        Element el = doc.getElementById(ReferenceURI);
        if (el != null) {
            // If an element was found this way, the attribute named exactly "Id" is marked as its
            // ID as well.
            el.setIdAttribute("Id", true);
        } else {
            //Procura o valor do id em qualquer atributo dos nós nodeName e marca o atributo encontrado como ID
            NodeList nodes = doc.getElementsByTagName(nodeName);
            // Every element with tag nodeName is checked, and each of its attributes is compared
            // by value, whatever the attribute's name.
            for (int i = 0; i < nodes.getLength(); i++) {
                if (nodes.item(i).hasAttributes()) {
                    NamedNodeMap map = nodes.item(i).getAttributes();
                    for (int j = 0; j < map.getLength(); j++) {
                        String attrVal = map.item(j).getNodeValue();
                        // The match is exact and case-sensitive; an attribute value "abc" does not
                        // match a ReferenceURI of "ABC".
                        if (attrVal.equals(ReferenceURI)) {
                            el = (Element) nodes.item(i);
                            // The matching attribute is marked as ID by its local name, so for a
                            // prefixed attribute the namespace part is not used in this call.
                            el.setIdAttribute(map.item(j).getLocalName(), true);
                            // break leaves only the attribute loop; later nodeName elements are
                            // still scanned, so when several hold the value the last one is
                            // returned and each match is marked.
                            break;
                        }
                    }
                }
            }
        }
        return el;
    }

    /**
     * Produces one Reference to "#" + ReferenceURI, e.g. "#item1" for ReferenceURI "item1", which
     * resolves through the ID attribute that getElement marked.
     */
    private SignedInfo getSignedInfo(XMLSignatureFactory sigFac, String ReferenceURI) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        // SignedInfo uses inclusive Canonical XML 1.0, RSA-SHA1 for the signature and SHA-1 for
        // the digest; the key loaded in sign must be an RSA key for this method.
        SignedInfo si = sigFac.newSignedInfo(
                sigFac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, // Canonical XML 1.0 sem comentários
                        (C14NMethodParameterSpec) null),
                sigFac.newSignatureMethod(SignatureMethod.RSA_SHA1, null),
                Collections.singletonList(
                        sigFac.newReference("#" + ReferenceURI,
                                sigFac.newDigestMethod(DigestMethod.SHA1, null),
                                getTransforms(sigFac),
                                null, null)));
        return si;
    }

    /**
     * Método para obter os certificados das autoridades certificadoras. Caso os certificados de um host não sejam válidos este
     * método busca no servidor remoto a cadeia de certificados e os armazena no arquivo <code>caCerts</code>
     *
     * @param hostAddr Endereço de conexão principalmente utilizado em conexões SSL, porém podem ser usados outros protocolos
     * @param port Número da porta utilizada para a conexão com o servidor remoto
     * @param certPath Caminho da pasta com os certificados (cer/crt) a serem adicionados ao TrustStore
     * @param caCerts Caminho para o arquivo do TrustStore utilizado
     * @param myKS Caminho para o KeyStore que contém um certificado válido para conexão com o host especificado
     * @param PasswdPFX Senha do KeyStore
     * @return WsResult em XML com "true" ou "false", ou com o relatório de erros
     */
    public String GetCA(String hostAddr, Integer port, String certPath, String caCerts, String myKS, String PasswdPFX) {
        // Public entry point: converts the text to a URL through getURL and passes it to the URL
        // overload; only a malformed URL is handled here.
        try {
            URL hostAdd = getURL(hostAddr);
            return GetCA(hostAdd, port, certPath, caCerts, myKS, PasswdPFX);
        } catch (MalformedURLException ex) {
            WsResult.Erro erro = new WsResult.Erro();
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            // The trace is printed to standard output as well as captured for the result.
            ex.printStackTrace(System.out);
            String xml = sw.toString();
            // The store paths are put in front of the trace so the report shows which files were
            // involved.
            xml = "CA: " + caCerts + " keystore: " + myKS + xml;
            WsResult wsResult = new WsResult();
            wsResult.setXml(xml);
            erro.setCodigo("500");
            erro.setTipo("JAVA-CERT");
            erro.setDescricao(ex.getClass().getCanonicalName() + " - " + ex.getLocalizedMessage());
            WsResult.ErroItem erros = new WsResult.ErroItem();
            WsResult.Erro[] err = new WsResult.Erro[1];
            err[0] = erro;
            erros.setErros(err);
            wsResult.setErro(erros);
            try {
                return writeXML(wsResult);
            } catch (JAXBException e) {
                System.out.println(hostAddr);
                // Used only when writeXML fails; hostAddr is printed first so the failing input is
                // visible in the log.
                return "<WSResult><Erro></Erro><xml>GetCA Erro: " + ex.getLocalizedMessage() + " - " + e.getLocalizedMessage() + "<xml/></WSResult>";
            }
        }
    }

    /**
     * Método interno para obter os certificados das autoridades certificadoras. Caso os certificados de um host não sejam válidos
     * este método busca no servidor remoto a cadeia de certificados e os armazena no arquivo <code>caCerts</code>
     *
     * @param hostAddr Recebe a URL para a conexão em sua forma convertida, caso a URL seja vazia, irá apenas fazer a verificação
     * do TrustStore
     * @param port Número da porta utilizada para a conexão com o servidor remoto
     * @param certPath Caminho da pasta com os certificados (cer/crt) a serem adicionados ao TrustStore
     * @param caCerts Caminho para o arquivo do TrustStore utilizado
     * @param myKS Caminho para o KeyStore que contém um certificado válido para conexão com o host especificado
     * @param PasswdPFX Senha do KeyStore
     * @return WsResult em XML com "true" ou "false", ou com o relatório de erros
     */
    private String GetCA(URL hostAddr, Integer port, String certPath, String caCerts, String myKS, String PasswdPFX) {
        // Runs in stages: check the client keystore, rebuild or refresh the truststore file at
        // most about once a day, then, if a host is given, add the certificates that host
        // presents.
        WsResult wsResult = new WsResult();
        String retorno;
        try {
            // The client store is always read as PKCS12 with the given password; a wrong password
            // throws and ends in the generic 500 branch.
            KeyStore clientKeyStore = KeyStore.getInstance("PKCS12");
            clientKeyStore.load(new FileInputStream(myKS), PasswdPFX.toCharArray());
            // An empty keystore goes to the final else and yields GC-404 "no valid entries".
            if (clientKeyStore.aliases().hasMoreElements()) {
                // Only the first alias is examined, so the checks below say nothing about any
                // later entries.
                String dksAlias = clientKeyStore.aliases().nextElement();
                // An empty alias name gives GC-000 with xml "false".
                if (dksAlias.isEmpty()) {
                    wsResult.setXml("false");
                    WsResult.Erro erro = new WsResult.Erro();
                    erro.setCodigo("GC-000");
                    erro.setTipo("ALIAS");
                    erro.setDescricao("O Certificado fornecido não tem um nome, o JAVA depende dos alias(nomes) para selecionar as chaves privadas e assinar requisições."
                            + " Por favor edite o certificado e garanta que o registro referente ao certificado possua um nome identificando-o.");
                    WsResult.ErroItem erros = new WsResult.ErroItem();
                    WsResult.Erro[] err = new WsResult.Erro[1];
                    err[0] = erro;
                    erros.setErros(err);
                    wsResult.setErro(erros);
                    retorno = writeXML(wsResult);
                    return retorno;
                } else if (!clientKeyStore.isKeyEntry(dksAlias)) {
                    wsResult.setXml("false");
                    WsResult.Erro erro = new WsResult.Erro();
                    erro.setCodigo("GC-404");
                    erro.setTipo("ALIAS");
                    erro.setDescricao("O Certificado fornecido não tem um nome, o JAVA depende dos alias(nomes) para selecionar as chaves privadas e assinar requisições."
                            + " Por favor edite o certificado e garanta que o registro referente ao certificado possua um nome identificando-o.");
                    WsResult.ErroItem erros = new WsResult.ErroItem();
                    WsResult.Erro[] err = new WsResult.Erro[1];
                    err[0] = erro;
                    erros.setErros(err);
                    wsResult.setErro(erros);
                    retorno = writeXML(wsResult);
                    return retorno;
                } else {
                    // caCerts is the caller's own truststore file, separate from the JRE store in
                    // DEFAULT_CA.
                    File certFile = new File(caCerts);
                    // The truststore uses the JVM default keystore type, both when it is seeded
                    // and when it is reloaded.
                    KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                    boolean hasChanged;
                    boolean wasRebuilded = false;
                    // A missing file is created as a copy of the JRE cacerts, and wasRebuilded
                    // forces the full refresh below.
                    if (!certFile.exists()) {
                        trustStore.load(new FileInputStream(DEFAULT_CA), PASSPHRASE);
                        trustStore.store(new FileOutputStream(certFile), PASSPHRASE);
                        wasRebuilded = true;
                    }
                    //Inicia o processo se o arquivo tiver mais de 1 dia de alterado. (Verifica se é necessário atualizar o CA)
                    if ((certFile.lastModified() < Calendar.getInstance().getTimeInMillis() - 86400000) || wasRebuilded) {

                        // Reached when the file's last change is more than 86,400,000 ms (24 × 60
                        // × 60 × 1000, one day) before now, or when it was just rebuilt.
                        File sysCA = new File(DEFAULT_CA);
                        hasChanged = false;
                        // A file that cannot be read with the store password, or is corrupt, is
                        // deleted and rebuilt from the JRE store, then read back so trustStore
                        // reflects what is on disk.
                        try {
                            //Carrega o TrustStore
                            trustStore.load(new FileInputStream(certFile), PASSPHRASE);
                        } catch (IOException | NoSuchAlgorithmException | CertificateException ex) {
                            if (certFile.exists()) {
                                certFile.delete();
                            }
                            trustStore.load(new FileInputStream(DEFAULT_CA), PASSPHRASE);
                            trustStore.store(new FileOutputStream(certFile), PASSPHRASE);
                            trustStore.load(new FileInputStream(certFile), PASSPHRASE);
                            System.out.println("O CACerts foi regenerado após: " + ex.getMessage());
                        }
                        
                        //Inicia o processo se a última alteração do sistema CA for maior do que a do arquivo do usuário
                        if (sysCA.lastModified() > certFile.lastModified()) {
                            // Runs only when the JRE cacerts changed after the user file; only
                            // aliases absent from the user store are copied, so entries already
                            // present keep their certificate.
                            KeyStore caks = KeyStore.getInstance(KeyStore.getDefaultType());
                            caks.load(new FileInputStream(DEFAULT_CA), PASSPHRASE);
                            Enumeration<String> enumeration = caks.aliases();
                            while (enumeration.hasMoreElements()) {
                                String alias = enumeration.nextElement();
                                if (!trustStore.containsAlias(alias)) {
                                    trustStore.setCertificateEntry(alias, caks.getCertificate(alias));
                                }
                            }
                            // hasChanged is set after a merge even if no alias was missing, so the
                            // file is saved, which also moves its modification time forward.
                            hasChanged = true;
                        }

                        //Cria o Certificate Factory para construir os certificados
                        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                        //Abre o diretório com os certificados locais
                        final DirectoryStream<Path> stream = Files.newDirectoryStream(Paths.get(certPath));

                        // A file is read only when it changed after the truststore file or the
                        // store was just rebuilt; older files were taken in by an earlier run.
                        for (Path entry : stream) {
                            if (!Files.isDirectory(entry) && ((entry.toFile().lastModified() > certFile.lastModified()) || wasRebuilded)) {
                                try {
                                    String fileName = entry.toFile().getName();
                                    // The suffix test has no dot, so any name ending in "cer" or
                                    // "crt" passes, and the case must match: "A.CER" is skipped.
                                    if (fileName.endsWith("cer") || fileName.endsWith("crt")) {
                                        Certificate certTrusted
                                                = certFactory.generateCertificate(new FileInputStream(entry.toAbsolutePath().normalize().toString()));
                                        //Usa o nome do arquivo como Alias
                                        String certName = entry.getFileName().normalize().toString();
                                        // The file name becomes the alias, e.g. "raiz.crt"; an
                                        // alias already present is not replaced, even if the file
                                        // now holds a different certificate.
                                        if (!trustStore.containsAlias(certName)) {
                                            trustStore.setCertificateEntry(certName, certTrusted);
                                            hasChanged = true;
                                        }
                                    } else {
                                        // Other files are only logged; the scan moves on to the
                                        // next entry.
                                        System.out.println("Arquivo inválido na pasta de certificados: " + fileName);
                                        continue;
                                    }
                                } catch (FileNotFoundException | KeyStoreException | CertificateException ex) {
                                    // One unreadable or invalid certificate file ends the whole
                                    // call with TS-403, and the certificates collected so far in
                                    // this pass are not saved.
                                    wsResult.setXml("false");
                                    WsResult.Erro erro = new WsResult.Erro();
                                    erro.setCodigo("TS-403");
                                    erro.setTipo("TRUSTSTORE");
                                    erro.setDescricao("O arquivo '" + entry.getFileName().normalize().toString() + "' causou o erro: " + ex.getLocalizedMessage());
                                    WsResult.ErroItem erros = new WsResult.ErroItem();
                                    WsResult.Erro[] err = new WsResult.Erro[1];
                                    err[0] = erro;
                                    erros.setErros(err);
                                    wsResult.setErro(erros);
                                    StringWriter sw = new StringWriter();
                                    PrintWriter pw = new PrintWriter(sw);
                                    ex.printStackTrace(pw);
                                    String xml = sw.toString();
                                    // The xml first set to "false" is replaced by the store paths
                                    // and stack trace before serializing.
                                    xml = "CA: " + caCerts + " keystore: " + myKS + xml;
                                    wsResult.setXml(xml);
                                    retorno = writeXML(wsResult);
                                    return retorno;
                                }
                            }
                        }
                        // The truststore is saved only when a merge happened or at least one
                        // certificate file was added.
                        if (hasChanged) {
                            //Salva o arquivo
                            trustStore.store(new FileOutputStream(certFile), PASSPHRASE);
                        }

                    }
                    //Se não foi especificado um host para atualizar retorna o truststore como funcional
                    if (hostAddr.getHost().isEmpty()) {
                        // With no host, the call only maintains the store and reports "true".
                        wsResult.setXml("true");
                        retorno = writeXML(wsResult);
                        return retorno;
                    } else { //Se foi especificado um host, conecta nele e adiciona a cadeia de certificados recebida ao TrustStore
                        
                        //Obtem a lista de certificados remotos em potencial
                        List<X509Certificate> remoteServerCerts = getRemoteServerCerts(hostAddr, port, trustStore, clientKeyStore, PasswdPFX);
                        // A null list ends the call with "false"; getRemoteServerCerts returns an
                        // empty list when nothing is captured, and the loop below then adds
                        // nothing.
                        if (remoteServerCerts == null) {
                            wsResult.setXml("false");
                            retorno = writeXML(wsResult);
                            return retorno;
                        }
                        // Reloads the store from the file, so the certificates below are added on
                        // top of what is saved on disk.
                        trustStore.load(new FileInputStream(certFile), PASSPHRASE);
                        // Each certificate from the captured chain is added unless its alias is
                        // already present; a KeyStoreException is logged and the loop goes on with
                        // the next certificate.
                        remoteServerCerts.forEach((cert) -> {
                            // The alias is the subject DN with all spaces removed, e.g. "CN=Foo
                            // Bar, O=Org" becomes "CN=FooBar,O=Org".
                            String alias = cert.getSubjectDN().getName().replace(" ", "");
                            try {
                                if (!trustStore.containsAlias(alias)) {
                                    System.out.println("Adicionando " + cert.getSubjectDN().getName().replace(" ", "") + " na lista de certificados confiáveis");
                                    trustStore.setCertificateEntry(cert.getSubjectDN().getName().replace(" ", ""), cert);
                                }
                            } catch (KeyStoreException ex1) {
                                System.out.println("erro ao adicionar certificado: com alias '" + cert.getSubjectDN().getName().replace(" ", "") + "' Causa:" + ex1.getLocalizedMessage());
                            }
                        });
                        //Salva o arquivo
                        trustStore.store(new FileOutputStream(caCerts), PASSPHRASE);
                        // "true" is returned once the store is saved, even when the server chain
                        // was empty and nothing was added.
                        wsResult.setXml("true");
                        retorno = writeXML(wsResult);
                        return retorno;
                    }
                }
            } //Sem entradas no KeyStore, aborta a requisição
            else {
                // Empty client keystore: no truststore work is done at all.
                wsResult.setXml("false");
                WsResult.Erro erro = new WsResult.Erro();
                erro.setCodigo("GC-404");
                erro.setTipo("ALIAS");
                erro.setDescricao("O certificado não possui entradas válidas");
                WsResult.ErroItem erros = new WsResult.ErroItem();
                WsResult.Erro[] err = new WsResult.Erro[1];
                err[0] = erro;
                erros.setErros(err);
                wsResult.setErro(erros);
                retorno = writeXML(wsResult);
                return retorno;
            }
        } catch (Exception ex) {

            // Any exception in the stages above, including one thrown while saving the store, ends
            // here with code 500 and the trace as xml.
            WsResult.Erro erro = new WsResult.Erro();
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            String xml = sw.toString();
            // The store paths are put in front of the trace, as in the public overload.
            xml = "CA: " + caCerts + " keystore: " + myKS + xml;
            wsResult.setXml(xml);
            erro.setCodigo("500");
            erro.setTipo("JAVA-CERT");
            erro.setDescricao(ex.getClass().getCanonicalName() + " - " + ex.getLocalizedMessage());
            WsResult.ErroItem erros = new WsResult.ErroItem();
            WsResult.Erro[] err = new WsResult.Erro[1];
            err[0] = erro;
            erros.setErros(err);
            wsResult.setErro(erros);
            try {
                retorno = writeXML(wsResult);
                return retorno;
            } catch (JAXBException e) {
                retorno = "<WSResult><Erro></Erro><xml>GetCA Erro: " + ex.getLocalizedMessage() + " - " + e.getLocalizedMessage() + "<xml/></WSResult>";
                return retorno;
            }
        }
    }

    /**
     * Opens a TLS connection to the host with the client keys and the current truststore; if the
     * handshake fails, it returns the server chain captured during it, otherwise an empty list.
     */
    private static List<X509Certificate> getRemoteServerCerts(URL hostAddr, int port, KeyStore trustStore, KeyStore clientKeyStore, String pass) throws CertificateEncodingException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, IOException {
        List<X509Certificate> retorno = new ArrayList<>();
        boolean needUpdate;

        // Both digests are fed each captured certificate, but their values are never read, so they
        // do not affect the result.
        MessageDigest sha1 = MessageDigest.getInstance("SHA1");
        MessageDigest md5 = MessageDigest.getInstance("MD5");

        SSLContext context = SSLContext.getInstance("TLS");

        // The trust factory is built from the given trustStore, so whether the handshake fails
        // depends on what the store held when the call was made.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trustStore);

        // Takes the first trust manager and casts it; the default factory returns an
        // X509TrustManager first for a keystore source.
        X509TrustManager defaultTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];

        // The wrapper keeps the chain the server presented even when the wrapped manager rejects
        // it.
        SavingTrustManager tm = new SavingTrustManager(defaultTrustManager);

        TrustManager[] tmg = new TrustManager[]{tm};

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The client key is offered so servers that require client authentication still get far
        // enough to send their chain.
        kmf.init(clientKeyStore, pass.toCharArray());

        context.init(kmf.getKeyManagers(), tmg, null);

        // The socket is created unconnected so protocols and timeout can be set before connect.
        SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket();

        socket.setUseClientMode(true);
        // Only TLS 1.2 and 1.3 are offered to the server.
        socket.setEnabledProtocols(new String[]{"TLSv1.2", "TLSv1.3"});
        // The timeout bounds each read, including waits during the handshake; connect itself uses
        // the overload without a timeout.
        socket.setSoTimeout(TIMEOUT_WS);
        socket.setEnableSessionCreation(true);
        try {
            // The port comes from the caller, not from the URL; only the host part of hostAddr is
            // used.
            socket.connect(new InetSocketAddress(hostAddr.getHost(), port));

            socket.startHandshake();

            // A successful handshake means the chain is already trusted, so the empty list tells
            // the caller nothing needs adding.
            socket.close();
            return retorno;

        } catch (SSLHandshakeException ex) {  //Certificado não "confiável" Adiciona no CA
            // An untrusted chain fails here; the catch order, handshake, then general SSL, then
            // IO, follows the exception subclass order.
            System.out.println("SSLHandshakeException vai adicionar certificado" + ex.getMessage());
            needUpdate = true;
        } catch (SSLException ex) {   //Outras falhas SSL também adicionam os certificados recebidos
            // Other SSL failures are treated the same way, so whatever chain was captured is still
            // returned for storing.
            System.out.println("SSLException vai adicionar certificado" + ex.getMessage());
            needUpdate = true;
        } catch (IOException ex) {  //Endereço inválido ou rede indisponível
            // Network errors such as an unknown host or a refused connection produce no update and
            // an empty list.
            System.out.println("IOException não atualiza " + ex.getMessage());
            needUpdate = false;
        }

        // When update is needed, the socket is not closed at this point.
        if (needUpdate) {
            // The chain is null if the handshake failed before the server's certificates reached
            // the trust manager.
            X509Certificate[] chain = tm.chain;
            if (chain == null) {
                System.out.println("Não foi possível obter cadeia de certificados do servidor");
                return retorno;
            }

            // Null entries are skipped; certificates are added in the order the server sent them,
            // normally the leaf first.
            for (X509Certificate cert : chain) {
                if (cert != null) {
                    sha1.update(cert.getEncoded());
                    md5.update(cert.getEncoded());
                    // The add on an ArrayList always succeeds, so each non-null certificate is
                    // logged.
                    if (retorno.add(cert)) {
                        System.out.println("Certificado recebido do servidor " + cert.getSubjectDN().getName());
                    }
                }
            }

        }

        // With needUpdate false, this returns the empty list created at the top.
        return retorno;
    }

    /**
     * Reads connection settings as ConnParam XML, refreshes the truststore for the endpoint, then
     * posts soapData over HTTPS with the client certificate and returns the response body or an
     * error report.
     */
    public String soapRequest(String connParams, String soapData, String keystoreLocation, String ksPass) {
        WsResult wsResult = new WsResult();
        String retorno;
        try {
            // connParams is unmarshalled from the string into ConnParam with JAXB.
            StringReader stringReader = new StringReader(connParams);

            JAXBContext jaxbContext = JAXBContext.newInstance(ConnParam.class);

            XMLInputFactory xif = XMLInputFactory.newInstance();
            // Turning off DTDs and external entities in the StAX reader keeps the connection XML
            // from pulling in outside content.
            xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

            XMLStreamReader xsr = xif.createXMLStreamReader(stringReader);

            Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();

            // The cast needs the root element of connParams to map to ConnParam.
            ConnParam cp = (ConnParam) unmarshaller.unmarshal(xsr);
            // A URL without a scheme becomes https, which the HttpsURLConnection cast below
            // requires.
            URL endPoint = getURL(cp.getURL());
            // The certificate folder sits next to the truststore file, e.g.
            // "/dados/ts/cacerts.jks" gives "/dados/ts/certificados"; with no separator it becomes
            // the relative name "certificados".
            String certs = cp.getTrustStore().substring(0, cp.getTrustStore().lastIndexOf(File.separator) + 1) + "certificados";
            // The port defaults to the scheme's default when the URL has none, e.g. 443 for https;
            // the result of GetCA is ignored, and its failures show up later as connection errors.
            this.GetCA(endPoint, endPoint.getPort() == -1 ? endPoint.getDefaultPort() : endPoint.getPort(), certs, cp.getTrustStore(), keystoreLocation, ksPass);

            // Both stores are read again here, so changes GetCA saved are picked up.
            KeyStore clientKeyStore = KeyStore.getInstance("PKCS12");
            clientKeyStore.load(new FileInputStream(keystoreLocation), ksPass.toCharArray());
            // The truststore is read as JKS here, while GetCA uses the JVM default type.
            KeyStore trustStore = KeyStore.getInstance("JKS");
            try {
                // An IOException, such as a missing file or a wrong password, rebuilds the file
                // from the JRE cacerts and reloads it.
                trustStore.load(new FileInputStream(cp.getTrustStore()), PASSPHRASE);
            } catch (IOException e) {
                System.out.println(e.getMessage() + "Reiniciando TrustStore");
                trustStore.load(new FileInputStream(DEFAULT_CA), PASWD.toCharArray());
                trustStore.store(new FileOutputStream(cp.getTrustStore()), PASSPHRASE);
                trustStore.load(new FileInputStream(cp.getTrustStore()), PASSPHRASE);
            }
            // The one-day check below uses the truststore file's modification time.
            File trustStoreFile = new File(cp.getTrustStore());
            if (trustStoreFile.exists()) {
                if (trustStoreFile.lastModified() < Calendar.getInstance().getTimeInMillis() - 86400000) {
                    //Carrega as informações do KeyStore Pessoal no TrustStore
                    Enumeration<String> aliases = clientKeyStore.aliases();
                    // Each certificate in the client keystore is added under its own alias if
                    // absent, so the server's certificate chain for the client key becomes trusted
                    // locally.
                    while (aliases.hasMoreElements()) {
                        String alias = aliases.nextElement();
                        if (!trustStore.containsAlias(alias)) {
                            try {
                                trustStore.setCertificateEntry(alias, clientKeyStore.getCertificate(alias));
                                // The file is saved after each added alias, and a failure is only
                                // logged, so the loop continues with the next alias.
                                trustStore.store(new FileOutputStream(cp.getTrustStore()), PASSPHRASE);
                            } catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException e) {
                                System.out.println("Erro carregando certificado " + alias + ": " + e.getLocalizedMessage());
                            }
                        }
                    }
                }
            }

            // Configura o acesso ao certificado
            TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // The factory is built from the in-memory store loaded above, including certificates
            // added in the loop.
            trustFactory.init(trustStore);

            KeyManagerFactory keyFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The client password unlocks the private key as well as the store.
            keyFactory.init(clientKeyStore, ksPass.toCharArray());

            // For hosts whose name contains this substring, JVM-wide protocol properties are set
            // before the SSL context is created.
            if (endPoint.getHost().contains("webiss")) {
                System.setProperty("jdk.tls.client.protocols", "TLSv1.2,SSLv3");
                System.setProperty("https.protocols", "TLSv1.2,SSLv3");
            }

            SSLContext context = SSLContext.getInstance("TLS");
            TrustManager[] trustManagers = trustFactory.getTrustManagers();
            KeyManager[] keyManagers = keyFactory.getKeyManagers();
            context.init(keyManagers, trustManagers, new SecureRandom());
            // setDefault replaces the default SSL context for the whole JVM, not just this
            // request.
            SSLContext.setDefault(context);

            //Establish connection
            HttpsURLConnection conn = (HttpsURLConnection) endPoint.openConnection();
            // Only the connect timeout is set; reading the response has no timeout here.
            conn.setConnectTimeout(TIMEOUT_WS);
            // setDoOutput is needed before getOutputStream can be used to send the body.
            conn.setDoOutput(true);

            //Set header properties
            ConnParam.Header[] headers = cp.getHeaders().getHeader();
            // Headers come from ConnParam in order; addRequestProperty keeps earlier values of the
            // same key instead of replacing them.
            for (ConnParam.Header header : headers) {
                conn.addRequestProperty(header.getKey(), header.getValue());
            }
            // The connection uses the socket factory from this context, with the trust and key
            // managers built above.
            conn.setSSLSocketFactory(context.getSocketFactory());

            SSLSocket sslSocket = (SSLSocket) conn.getSSLSocketFactory().createSocket();
            sslSocket.setEnabledCipherSuites(sslSocket.getSupportedCipherSuites());

            //Envia a requisicao Web Service
            //Force the method to be POST so we can send the proper payload
            conn.setRequestMethod("POST");
            //Make the connection
            conn.connect();
            // The body is written with the platform default charset, so the caller must make the
            // charset headers match the JVM encoding.
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(soapData);
            wr.flush();

            // getResponseCode sends the request if it has not been sent yet and waits for the
            // status line.
            Integer httpStatus = conn.getResponseCode();

            //Se o retorno é 200 - SUCCESS, lê a resposta
            if (httpStatus == HttpURLConnection.HTTP_OK) {
                // Only status 200 counts as success; any other 2xx goes to the error branch.
                String line;
                BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                String result = "";
                // readLine drops line breaks, so the collected body is a single line, e.g.
                // "<a>\n<b/>" becomes "<a><b/>".
                while ((line = rd.readLine()) != null) {
                    result += line;
                }

                // The raw response body becomes the xml of the WsResult.
                wsResult.setXml(result);
                retorno = writeXML(wsResult);
            } //Em caso de erro, gera os dados do erro
            else {
                WsResult.Erro erro = new WsResult.Erro();

                // The code joins "Http-" and the number, e.g. "Http-404".
                erro.setCodigo("Http-" + httpStatus.toString());
                erro.setTipo("Http");

                // Known statuses get a fixed description; any other falls back to the server's
                // reason phrase.
                switch (httpStatus) {
                    case HttpURLConnection.HTTP_BAD_REQUEST:
                        erro.setDescricao("Requisição inválida");
                        break;
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        erro.setDescricao("Não autorizado");
                        break;
                    case HttpURLConnection.HTTP_FORBIDDEN:
                        erro.setDescricao("Acesso bloqueado, verifique seu certificado. Alguns servidores só aceitam requisições se a cadeia de certificação está completa.");
                        break;
                    case HttpURLConnection.HTTP_NOT_FOUND:
                        erro.setDescricao("Não encontrado, o endereço da requisição pode estar com erro.");
                        break;
                    case HttpURLConnection.HTTP_BAD_METHOD:
                        erro.setDescricao("Método não permitido");
                        break;
                    case HttpURLConnection.HTTP_PROXY_AUTH:
                        erro.setDescricao("Autenticação de proxy necessária");
                        break;
                    case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                        erro.setDescricao("Tempo de requisição esgotou (Timeout)");
                        break;
                    case HttpURLConnection.HTTP_CONFLICT:
                        erro.setDescricao("Conflito");
                        break;
                    case HttpURLConnection.HTTP_PRECON_FAILED:
                        erro.setDescricao("Pré-condição falhou");
                        break;
                    case HttpURLConnection.HTTP_ENTITY_TOO_LARGE:
                        erro.setDescricao("Entidade de solicitação muito grande");
                        break;
                    case HttpURLConnection.HTTP_REQ_TOO_LONG:
                        erro.setDescricao("Pedido-URI Too Long");
                        break;
                    case HttpURLConnection.HTTP_UNSUPPORTED_TYPE:
                        erro.setDescricao("Tipo de mídia não suportado");
                        break;
                    case HttpURLConnection.HTTP_INTERNAL_ERROR:
                        erro.setDescricao("O servidor remoto está com erro");
                        break;
                    case HttpURLConnection.HTTP_NOT_IMPLEMENTED:
                        erro.setDescricao("Não implementado (Not implemented)");
                        break;
                    case HttpURLConnection.HTTP_BAD_GATEWAY:
                        erro.setDescricao("Bad Gateway");
                        break;
                    case HttpURLConnection.HTTP_UNAVAILABLE:
                        erro.setDescricao("O Serviço está temporáriamente fora do ar");
                        break;
                    case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                        erro.setDescricao("Tempo de requisição expirado");
                        break;
                    default:
                        erro.setDescricao(conn.getResponseMessage());
                        break;
                }

                WsResult.ErroItem erros = new WsResult.ErroItem();
                WsResult.Erro[] err = new WsResult.Erro[1];
                err[0] = erro;
                erros.setErros(err);
                wsResult.setErro(erros);
                try {
                    String line;
                    // getErrorStream can be null, which makes the InputStreamReader constructor
                    // throw the NullPointerException caught below.
                    BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getErrorStream()));

                    String result = "";
                    while ((line = rd.readLine()) != null) {
                        result += line;
                    }
                    wsResult.setXml(result);
                } catch (NullPointerException e) {
                    // With no error body available, xml gets a fixed note pointing to the error
                    // list.
                    wsResult.setXml("Erro de requisição http veja o relatório de erros");
                }
                // An IOException while reading the error body is not caught here; it goes to the
                // outer catch.
                retorno = writeXML(wsResult);

            }

        } catch (NoSuchAlgorithmException | KeyStoreException | IOException | CertificateException | KeyManagementException | UnrecoverableKeyException | JAXBException | XMLStreamException ex) {
            // Store, key, TLS, I/O, JAXB and StAX failures all end here with REQ-000.
            WsResult.Erro erro = new WsResult.Erro();
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            // The stack trace, followed by a newline, becomes the xml of the result.
            wsResult.setXml(sw.toString() + "\n");
            erro.setCodigo("REQ-000");
            erro.setTipo("JAVA-Request");
            erro.setDescricao("Erro de requisicao " + ex.getLocalizedMessage() + " - " + ex.toString());

            WsResult.ErroItem erros = new WsResult.ErroItem();
            WsResult.Erro[] err = new WsResult.Erro[1];
            err[0] = erro;
            erros.setErros(err);
            wsResult.setErro(erros);
            try {
                retorno = writeXML(wsResult);
            } catch (JAXBException e) {
                // Used only when writeXML itself fails, joining both exception messages into a
                // literal string.
                retorno = "<WSResult><Erro></Erro><xml>SoapRequest Erro: " + ex.getLocalizedMessage() + " - " + e.getLocalizedMessage() + "<xml/></WSResult>";
            }
        }
        return retorno;
    }

    protected URL getURL(String urlString) throws MalformedURLException {
        if (!urlString.startsWith("http")) {
            urlString = "https://" + urlString;
        }
        return new URL(urlString);
    }

    /**
     * Wraps a trust manager and records the last chain passed to a trust check, so
     * getRemoteServerCerts can read it after a failed handshake.
     */
    protected static class SavingTrustManager implements X509TrustManager {

        private final X509TrustManager tm;
        /**
         * Holds the chain from the most recent check; null until a check runs.
         */
        private X509Certificate[] chain;

        SavingTrustManager(X509TrustManager tm) {
            this.tm = tm;
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // Issuers are taken from the wrapped manager unchanged.
            return tm.getAcceptedIssuers();
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // The chain is stored before delegating, so it is kept even when the wrapped check
            // throws.
            this.chain = chain;
            tm.checkServerTrusted(chain, authType);

        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // The chain is stored first, so a rejected server chain is still available to
            // getRemoteServerCerts.
            this.chain = chain;
            tm.checkServerTrusted(chain, authType);
        }
    }

}
