/*
 * Wraps one DOM Node and reads from it: trimmed text, attribute values, children selected by path
 * through NodeSelector, and XPath text lookups. The constructor is package-private, so instances
 * are made inside app.xml. Absent text, attributes or matches give null.
 */
package app.xml;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlNode {
  private Node node;

  XmlNode(Node node) {
    this.node = node;
  }

  @Nullable public String getText() {
    return node.getTextContent() == null ? null : node.getTextContent().trim();
  }

  @Nullable public String getAttribute(String name) {
    if (hasAttributes()) {
      Node attr = node.getAttributes().getNamedItem(name);
      return attr != null ? attr.getNodeValue() : null;
    }

    return null;
  }

  @NonNull public List<XmlNode> selectChildren(String path) {
      return NodeSelector.select(path, node);
  }

  public boolean hasAttributes() {
    return node.hasAttributes();
  }

  //  Valuta il percorso e restituisce il testo del primo nodo trovato,
  //  metodo per ottenere il testo di un nodo figlio.
  @Nullable
  public String getChildText(String path) {
    XPath xPath = XPathFactory.newInstance().newXPath();
    try {
      NodeList childNodes =
          (NodeList) xPath.evaluate(path, node, XPathConstants.NODESET);
      if (childNodes.getLength() > 0) {
        // The "./text()" expression yields only the first direct text child of the first match,
        // untrimmed, unlike getText. A bad path is swallowed and gives null.
        return xPath.evaluate("./text()", childNodes.item(0));
      }
    } catch (XPathExpressionException ignored) {
    }
    return null;
  }
}
