package app.xml;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

//  Documento XML di una risposta VAST, con lo stato del parsing
public class VastDocument {
  public enum Status {
    NONE, PARSE_CONFIGURATION_EXCEPTION, SAX_EXCEPTION, IO_EXCEPTION
  }

  private Document document;
  private Status status = Status.NONE;

  public VastDocument(String xml) {
    try {
      document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
          .parse(new InputSource(new StringReader(xml)));
    } catch (ParserConfigurationException e) {
      status = Status.PARSE_CONFIGURATION_EXCEPTION;
    } catch (SAXException e) {
      status = Status.SAX_EXCEPTION;
    } catch (IOException e) {
      status = Status.IO_EXCEPTION;
    }
  }

  public Status getStatus() {
    return status;
  }

  /**
   * The nodes at path from the document root; empty when the document did not parse.
   */
  @NonNull public List<XmlNode> selectNodes(String path) {
    if (document == null) {
      return new ArrayList<>();
    }
    return NodeSelector.select(path, document);
  }
}
