/*
 * Evaluates an XPath expression against a DOM node and wraps each match as an XmlNode, in the
 * order of the returned node list.
 */
package app.xml;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NodeSelector {
  //  I nodi del percorso XPath a partire da node; lista vuota se nessuno corrisponde
  @NonNull public static List<XmlNode> select(String path, Node node) {
    List<XmlNode> nodes = new ArrayList<>();
    try {
      // A new XPath per call, so concurrent calls share no evaluator.
      NodeList list = (NodeList) XPathFactory.newInstance().newXPath()
          .evaluate(path, node, XPathConstants.NODESET);
      for (int i = 0; i < list.getLength(); i++) {
        nodes.add(new XmlNode(list.item(i)));
      }
    } catch (XPathExpressionException ignored) {
    }
    return nodes;
  }
}
