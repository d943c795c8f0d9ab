package br.com.galtato.entities;

import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Resposta de todas as chamadas públicas da biblioteca, escrita em XML:
 * <code>&lt;WSResult&gt;&lt;Erro&gt;...&lt;/Erro&gt;&lt;xml&gt;...&lt;/xml&gt;&lt;/WSResult&gt;</code>
 */
@XmlRootElement(name = "WSResult")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = {"erro", "xml"})
public class WsResult {

    private static JAXBContext contexto; //O JAXBContext é thread-safe e caro de criar: criado uma vez

    @XmlElement(name = "Erro")
    private ErroItem erro;

    @XmlElement(name = "xml")
    private String xml;

    public void setXml(String xml) {
        this.xml = xml;
    }

    public void setErro(ErroItem erro) {
        this.erro = erro;
    }

    /**
     * Converte o resultado em XML
     *
     * @param wsResult resultado a ser convertido
     * @return String com o XML do resultado
     * @throws JAXBException se o JAXB não conseguir converter o resultado
     */
    public static String writeXML(WsResult wsResult) throws JAXBException {
        if (contexto == null) {
            contexto = JAXBContext.newInstance(WsResult.class);
        }
        StringWriter sw = new StringWriter();
        contexto.createMarshaller().marshal(wsResult, sw);
        return sw.toString();
    }

    /**
     * Lista de erros do resultado
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class ErroItem {

        @XmlElement(name = "Erros")
        private Erro[] erros;

        public void setErros(Erro[] erros) {
            this.erros = erros;
        }
    }

    /**
     * Um erro: código, tipo e descrição
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(propOrder = {"codigo", "tipo", "descricao"})
    public static class Erro {

        @XmlElement(name = "Codigo")
        private String codigo;

        @XmlElement(name = "Tipo")
        private String tipo;

        @XmlElement(name = "Descricao")
        private String descricao;

        public void setCodigo(String codigo) {
            this.codigo = codigo;
        }

        public void setTipo(String tipo) {
            this.tipo = tipo;
        }

        public void setDescricao(String descricao) {
            this.descricao = descricao;
        }
    }
}
