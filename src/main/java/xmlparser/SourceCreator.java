package xmlparser;

import editor.EditorPanel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import layoutmanager.ScaleConstraints;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Turns the editor's XML layout into Java source, either as a JFrame subclass or as a
 * DOOCSLayeredPane subclass. doc, code and rootNode are shared static state, so calls must not
 * overlap; each getSource call clears code first.
 */
public class SourceCreator{

  static Document doc;
  static StringBuffer code = new StringBuffer();
  /**
   * The top component element is the first child of the document's last child. It must be an
   * element carrying name and bounds attributes, since every generator reads them.
   */
  static Node rootNode;
  


  /*****************************************
  Das eigentliche Erzeugen des Source-Codes
  *****************************************/

  public static String getSourceFrame(EditorPanel panel, String classname) {
    //Code eines vorherigen Aufrufs verwerfen
    code.setLength(0);

    //Bestehenden Code aus StringBuffer parsen
    parseXmlStringBuffer(panel.getDOOCSXmlStructure(),false);

    //Füge import-Anweisungen hinzu
    code.append("import JalveZo.*;\n");
    code.append("import CyvoTec.*;\n");
    code.append("import java.awt.Dimension;\n");
    code.append("import javax.swing.JComponent;\n");
    code.append("import javax.swing.JScrollPane;\n");
    code.append("import javax.swing.WindowConstants;\n");
    code.append("import layoutmanager.ScaleConstraints;\n");
    code.append("import layoutmanager.ScaleLayout;\n\n");

    //begin class definition
    code.append("public class "+classname+ " extends javax.swing.JFrame {\n\n");

    //get Components
    rootNode = doc.getLastChild().getFirstChild();

    //declare JScrollPane field
    code.append("\tJScrollPane scrollPane;\n");

    //component definiton
    getComponents(rootNode,true);

    //begin constructor definition
    code.append("\n\tpublic "+classname+"() {\n");
    code.append("\t\tinitComponents();\n");
    code.append("\t}\n\n");
    //begin initcomponent
    code.append("\tprivate void initComponents() {\n");
    //set default close operation
    code.append("\t\tsetDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);\n");
    //set preferred size of layered pane
    String name = rootNode.getAttributes().getNamedItem("name").
                                   getNodeValue();
    // bounds holds "x,y,width,height". Dropping two fields leaves the size, e.g. "10,20,800,600"
    // becomes "800,600".
    String dim = rootNode.getAttributes().getNamedItem("bounds").
                                   getNodeValue();
    dim = dim.substring(dim.indexOf(",")+1);
    dim = dim.substring(dim.indexOf(",")+1);
    // In frame mode the root is a declared field, referenced by its name.
    code.append("\t\t"+name+".setPreferredSize(new Dimension("+dim+"));\n");
    //get properties
    getProperties(rootNode,true);
    code.append("\n");
    //add components
    addComponents(rootNode,true);
    code.append("\n");

    //set JScroll as contentPane
    code.append("\t\tscrollPane = new JScrollPane("+name+");\n");
    code.append("\t\tsetContentPane(scrollPane);\n");

    //set runMode
    code.append("\t\t"+name+".setRunMode(true);\n");

    //set title
    code.append("\t\tsetTitle(\""+classname+"\");\n\n");

    //add WindowListener (close)
    code.append("\t\taddWindowListener(new java.awt.event.WindowAdapter() {\n");
    // Run mode is off while the frame is closed or iconified, and back on when it is deiconified.
    code.append("\t\t\tpublic void windowClosed(java.awt.event.WindowEvent evt) {\n");
    code.append("\t\t\t\t"+name+".setRunMode(false);\n");
    code.append("\t\t\t}\n");
    //add WindowListener(iconified)
		code.append("\t\t\tpublic void windowIconified(java.awt.event.WindowEvent evt) {\n");
    code.append("\t\t\t\t"+name+".setRunMode(false);\n");
    code.append("\t\t\t}\n");
    //add WindowListener(deiconified)
		code.append("\t\t\tpublic void windowDeiconified(java.awt.event.WindowEvent evt) {\n");
    code.append("\t\t\t\t"+name+".setRunMode(true);\n");
    code.append("\t\t\t}\n");
		code.append("\t\t});\n\n");


    //pack frame
    code.append("\t\tpack();\n");
    code.append("\t}\n");

    //begin main method
    code.append("\n\tpublic static void main(String[] args) {\n");
    code.append("\t\tjava.awt.EventQueue.invokeLater(new Runnable() {\n");
    code.append("\t\t\tpublic void run() {\n");
    code.append("\t\t\t\tnew "+classname+"().setVisible(true);\n");
    code.append("\t\t\t}\n");
    code.append("\t\t});\n");
    code.append("\t}\n");

    //end class definition
    code.append("\n}");

    return code.toString();


  }


  /**********************************************
  Das eigentliche Erzeugen des Source-Codes
  **********************************************/

  public static String getSourcePanel(EditorPanel panel, String classname) {
    //Code eines vorherigen Aufrufs verwerfen
    code.setLength(0);

    //Bestehenden Code aus StringBuffer parsen
    parseXmlStringBuffer(panel.getDOOCSXmlStructure(),false);

    //Füge import-Anweisungen hinzu
    code.append("import JalveZo.*;\n");
    code.append("import CyvoTec.*;\n");
    code.append("import java.awt.Dimension;\n");
    code.append("import javax.swing.JComponent;\n");
    code.append("import javax.swing.JScrollPane;\n");
    code.append("import javax.swing.WindowConstants;\n");
    code.append("import layoutmanager.ScaleConstraints;\n");
    code.append("import layoutmanager.ScaleLayout;\n\n");

    //begin class definition
    code.append("public class "+classname+ " extends DOOCSLayeredPane {\n\n");

    //get Components
    rootNode = doc.getLastChild().getFirstChild();

    //component definiton
    getComponents(rootNode,false);

    //begin constructor definition
    code.append("\n\tpublic "+classname+"() {\n");
    code.append("\t\tinitComponents();\n");
    code.append("\t}\n\n");
    //begin initcomponent
    code.append("\tprivate void initComponents() {\n");
    //set preferred dimension
    String dim = rootNode.getAttributes().getNamedItem("bounds").
                                   getNodeValue();
    dim = dim.substring(dim.indexOf(",")+1);
    dim = dim.substring(dim.indexOf(",")+1);
    // The generated class is itself the root pane, so the root is referenced as this and never
    // declared.
    code.append("\t\tthis.setPreferredSize(new Dimension("+dim+"));\n");
    //get properties
    getProperties(rootNode,false);
    code.append("\n");
    //add components
    addComponents(rootNode,false);
    code.append("\n");

    //set runMode
    code.append("\t\tthis.setRunMode(true);\n");

    //end initcomponent
    code.append("\t}\n");


    //end class definition
    code.append("\n}");


    return code.toString();


  }

  /*************************************************************************
  Parsen des XML-Puffers in das Dokument
  *************************************************************************/

  public static void parseXmlStringBuffer(StringBuffer xmlBuffer, boolean validating) {
    // On a parse error only a message is printed. doc then keeps the document of the previous
    // call, or stays null on the first call.
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

    //Einstellungen für den Parser vornehmen
    factory.setValidating(validating);
    factory.setIgnoringComments(true);
    factory.setExpandEntityReferences(true);

    try (ByteArrayInputStream bis = new ByteArrayInputStream(xmlBuffer.toString().getBytes(StandardCharsets.UTF_8))) {
        //keine externen Entities auflösen
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        doc = builder.parse(bis);
    }catch (SAXException e) {
      System.out.println("SAXException"+e);
    } catch (ParserConfigurationException e) {
      System.out.println("ParserConfigurationException"+e);
    } catch (IOException e) {
      System.out.println("IOException"+e);
    }
  }


  /**
   * Only elements whose name starts with "DOOCS" or "CyvoTec" (the plots) are components; other
   * nodes, property elements and text, are not.
   */
  private static boolean isComponent(Node node) {
    return node.getNodeName().startsWith("DOOCS") || node.getNodeName().startsWith("CyvoTec");
  }

  /**********************************************
  Rekursives Erzeugen der Components
  **********************************************/

  public static void getComponents(Node node, boolean isFrame) {

    // Nodes that are no components are not descended into.
    if(isComponent(node)) {
      String comp = node.getNodeName();
      String name = node.getAttributes().getNamedItem("name").
                                     getNodeValue();
      // The root is declared only in frame mode; in panel mode it is the generated class itself.
      if (isFrame) {
        //Create Object and add to code
        code.append("\t"+comp+" "+name+" = new "+comp+"();\n");
      } else if (node!=rootNode) {
        //Create Object and add to code
        code.append("\t"+comp+" "+name+" = new "+comp+"();\n");
      }

      if (node.hasChildNodes()) {
        NodeList list = node.getChildNodes();
        for(int i=0; i<list.getLength(); i++) {
          getComponents(list.item(i),isFrame);
        }
      }
    }
  }


/************************************************************************
    Rekursives hinzufügen aller Komponenten in richtiger Reihenfolge
************************************************************************/

public static void addComponents(Node node, boolean isFrame) {
  // Emits add calls top-down in document order: each child is added to its parent, then its own
  // children follow.
  if(isComponent(node)) {
    String name = node.getAttributes().getNamedItem("name").getNodeValue();
    NodeList list = node.getChildNodes();
    for(int i=0; i<list.getLength(); i++) {
      //DOOCS Component child node
      if(isComponent(list.item(i))) {
        // The bounds text becomes the constructor arguments verbatim, e.g. new
        // ScaleConstraints(10,20,800,600).
        String subname = list.item(i).getAttributes().
                                      getNamedItem("name").getNodeValue();
        //hole constraints
        String constraints = "new ScaleConstraints("+
               list.item(i).getAttributes().getNamedItem("bounds").getNodeValue()+")";

        //add to code
        if (isFrame) {
          code.append("\t\t"+name + ".add((JComponent)" + subname + ", "+constraints+");\n");
        } else if (node!=rootNode) {
          code.append("\t\t"+name + ".add((JComponent)" + subname + ", "+constraints+");\n");
        } else {
          code.append("\t\tthis.add((JComponent)" + subname + ", "+constraints+");\n");
        }
        //rekursiver Aufruf für SubNodes
        addComponents(list.item(i),isFrame);
      }
    }
  }
}


  /*************************************************************************
  Holt alle Properties
  *************************************************************************/

  public static void getProperties(Node node,boolean isFrame)  {
    // Containers get a ScaleLayout whose reference size is their own width and height from bounds.
    if (isComponent(node)) {
       String name = node.getAttributes().getNamedItem("name").getNodeValue();

       //Layout für Container-Komponenten setzen
       if (node.getNodeName().equalsIgnoreCase("DOOCSLayeredPane") ||
           node.getNodeName().equalsIgnoreCase("DOOCSGroup") ||
           node.getNodeName().equalsIgnoreCase("DOOCSIfCase") ||
           node.getNodeName().equalsIgnoreCase("DOOCSSwitchCase") ||
           node.getNodeName().equalsIgnoreCase("DOOCSIfOSCase") ||
           node.getNodeName().equalsIgnoreCase("DOOCSIfGroupCase")) {

       //Hole Dimension
       String dim = node.getAttributes().getNamedItem("bounds").getNodeValue();
       dim = dim.substring(dim.indexOf(",")+1);
       dim = dim.substring(dim.indexOf(",")+1);
       //add to code
       if (isFrame) {
         code.append("\t\t"+name + ".setLayout(new ScaleLayout(new Dimension("+dim+")));\n");
       } else if (node!=rootNode) {
         code.append("\t\t"+name + ".setLayout(new ScaleLayout(new Dimension("+dim+")));\n");
       } else {
         code.append("\t\tthis.setLayout(new ScaleLayout(new Dimension("+dim+")));\n");
       }
     }


    // Children not named "DOOCS..." or "CyvoTec..." are properties: the element name is the parameter and its
    // first child's text is the value, escaped for a Java string literal. Empty property elements
    // are skipped, and component children are recursed into.
    NodeList list = node.getChildNodes();
    for(int i=0; i<list.getLength(); i++) {

      //Properties
      if (!isComponent(list.item(i))) {
        String parameter = list.item(i).getNodeName();
        if (list.item(i).getFirstChild()!=null) {
          String value = list.item(i).getFirstChild().getNodeValue();
          value = value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
          //add to code
          if (isFrame) {
            code.append("\t\t"+name + ".setDOOCSParameter(" + "\"" + parameter + "\", " + "\"" + value +"\"" + ");\n");
          } else if (node!=rootNode) {
            code.append("\t\t"+name + ".setDOOCSParameter(" + "\"" + parameter + "\", " + "\"" + value +"\"" + ");\n");
          } else {
            code.append("\t\tthis.setDOOCSParameter(" + "\"" + parameter + "\", " + "\"" + value +"\"" + ");\n");
          }
        }


      } else {

      //sub-nodes
        getProperties(list.item(i),isFrame);
     }

    }

  }
}

  /*******************************************************************
  berechnet aus einem String mit x und y-Werten die Koordinaten
  *******************************************************************/


  public static ScaleConstraints getConstraints(String constr) {
    // Expects "x,y,width,height". With fewer than three commas, indexOf gives -1 and substring
    // throws. Example: "5,10,200,100" gives x 5, y 10, width 200, height 100.
    int komma1 = constr.indexOf(",");
    int komma2 = constr.indexOf(",",komma1+1);
    int komma3 = constr.indexOf(",",komma2+1);
    int x = IntegerParser.parseInt(constr.substring(0,komma1));
    int y = IntegerParser.parseInt(constr.substring(komma1+1,komma2));
    int width = IntegerParser.parseInt(constr.substring(komma2+1,komma3));
    int height = IntegerParser.parseInt(constr.substring(komma3+1));
    return new ScaleConstraints(x,y,width,height);
  }
}
