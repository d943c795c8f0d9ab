/*
 * JAXB mapping of the soapRequest connection parameters: the XML shown below is read field by
 * field into url, trustStore and a nested Headers holder of Header key/value pairs, and the
 * getters hand those fields back as they are. Field access lets JAXB fill the private fields
 * directly, which is why the classes have no setters.
 */
package br.com.galtato.entities;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Parâmetros de conexão do soapRequest, lidos do XML:
 * <pre>
 * &lt;ConnParam&gt;
 *   &lt;URL&gt;https://servidor:porta/caminho&lt;/URL&gt;
 *   &lt;TrustStore&gt;/caminho/cacerts&lt;/TrustStore&gt;
 *   &lt;Headers&gt;
 *     &lt;Header&gt;&lt;Key&gt;SOAPAction&lt;/Key&gt;&lt;Value&gt;...&lt;/Value&gt;&lt;/Header&gt;
 *   &lt;/Headers&gt;
 * &lt;/ConnParam&gt;
 * </pre>
 */
@XmlRootElement(name = "ConnParam")
@XmlAccessorType(XmlAccessType.FIELD)
public class ConnParam {

    /**
     * Element names are case-sensitive, so a lowercase url element would leave this field null.
     */
    @XmlElement(name = "URL")
    private String url;

    @XmlElement(name = "TrustStore")
    private String trustStore;

    /**
     * Starts as an empty holder, so a ConnParam XML with no Headers element still gives getHeaders
     * a non-null value.
     */
    @XmlElement(name = "Headers")
    private Headers headers = new Headers();

    public String getURL() {
        return url;
    }

    public String getTrustStore() {
        return trustStore;
    }

    public Headers getHeaders() {
        return headers;
    }

    /**
     * Cabeçalhos HTTP da requisição
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Headers {

        /**
         * Each repeated Header element becomes one array entry; the empty default lets a loop over
         * getHeader run zero times instead of failing when no Header is given.
         */
        @XmlElement(name = "Header")
        private Header[] header = new Header[0];

        public Header[] getHeader() {
            return header;
        }
    }

    /**
     * Um cabeçalho HTTP: nome e valor
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Header {

        /**
         * Header name, such as SOAPAction or Content-Type in the callers' XML.
         */
        @XmlElement(name = "Key")
        private String key;

        @XmlElement(name = "Value")
        private String value;

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }
}
