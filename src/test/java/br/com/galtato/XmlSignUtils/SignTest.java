/*
 * Tests XmlSignUtils.sign with a PFX made once per class by keytool, parsing the returned WSResult
 * and checking the XML signature with the public key of that PFX's certificate. The last argument
 * either names the element to sign, whose parent then gets the Signature, or takes the form
 * "element*node" to put the Signature inside the named node. The erros test checks the error codes
 * for an unknown Id and a wrong password.
 */
package br.com.galtato.XmlSignUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.security.cert.X509Certificate;

import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SignTest {

    /**
     * Two elements carry an Id, so the #NFe1 reference check shows that the requested element was
     * signed and not its sibling; the empty assinatura element is the alternate place for the
     * Signature.
     */
    private static final String XML = "<NFe><infNFe Id=\"NFe1\"><valor>10</valor></infNFe>"
            + "<outro Id=\"NFe2\"><valor>20</valor></outro><assinatura/></NFe>";

    @ClassRule
    public static TemporaryFolder pasta = new TemporaryFolder();

    private static File pfx;

    @BeforeClass
    public static void prepara() throws Exception {
        pfx = Ambiente.pfx(pasta.getRoot(), "assinante");
    }

    /** Confere que a assinatura em xml referencia #id, está em pai e vale com o certificado do PFX. */
    private static void confereAssinatura(String wsResult, String id, String pai) throws Exception {
        // A null Codigo means the WSResult has no Erro, so the xml element holds the signed
        // document.
        assertNull(Ambiente.codigo(wsResult));
        Document doc = Ambiente.parse(Ambiente.xml(wsResult));
        Element sig = (Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
        assertEquals(pai, sig.getParentNode().getNodeName());
        Element assinado = (Element) doc.getElementsByTagName("infNFe").item(0);
        // The parser does not know that Id is an ID attribute, so it is registered here; without
        // this, the #NFe1 reference cannot be resolved during validate.
        assinado.setIdAttribute("Id", true);

        X509Certificate cert = (X509Certificate) Ambiente.carrega(pfx, Ambiente.SENHA).getCertificate("assinante");
        DOMValidateContext ctx = new DOMValidateContext(cert.getPublicKey(), sig);
        ctx.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE); //A biblioteca assina com RSA-SHA1
        XMLSignature assinatura = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx);
        assertEquals("#" + id, ((Reference) assinatura.getSignedInfo().getReferences().get(0)).getURI());
        assertTrue(assinatura.validate(ctx));
    }

    @Test
    public void assinaNoPaiDoElemento() throws Exception {
        String r = new XmlSignUtils().sign(XML, pfx.getPath(), Ambiente.SENHA, "NFe1", "infNFe");
        confereAssinatura(r, "NFe1", "NFe");
    }

    @Test
    public void assinaNoNoIndicado() throws Exception {
        String r = new XmlSignUtils().sign(XML, pfx.getPath(), Ambiente.SENHA, "NFe1", "infNFe*assinatura");
        confereAssinatura(r, "NFe1", "assinatura");
    }

    @Test
    public void erros() throws Exception {
        XmlSignUtils utils = new XmlSignUtils();
        // NFe9 matches no element and gives SGN-DOM; a wrong PFX password gives SGN-500.
        assertEquals("SGN-DOM", Ambiente.codigo(utils.sign(XML, pfx.getPath(), Ambiente.SENHA, "NFe9", "infNFe")));
        assertEquals("SGN-500", Ambiente.codigo(utils.sign(XML, pfx.getPath(), "errada", "NFe1", "infNFe")));
    }
}
