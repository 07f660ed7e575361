package editor;

import JalveZo.DOOCSComponent;
import JalveZo.DOOCSLayeredPane;
import JalveZo.DOOCSParameter;

import editor.events.DOOCSUpdateEditorEvent;
import editor.events.DOOCSUpdateTreeEvent;
import editor.events.UNDOPropertyChangeEvent;
import editor.undo.SetProperty;

import java.awt.Container;
import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

import editor.jddd.Levels;

import xmlparser.DOOCSParser;

/**
 * The TableModel for the Props Table
 */
public class PropsTableModel extends AbstractTableModel
{
    /**
     * All Update Listener for the editor
     */
    public java.util.ArrayList<DOOCSUpdateEditorEvent> updateEditorListener;
    /**
     * All Update Listener for the tree
     */
    public java.util.ArrayList<DOOCSUpdateTreeEvent> updateListener;
    /**
     * All Listener for undoable property changes
     */
    public java.util.ArrayList<UNDOPropertyChangeEvent> undoListener;
    /**
     * Array with column names
     */
    final private String[] columnNames= {"Property", "Value", "", "Level"};

    /**
     * All selected JalveZo
     */
    protected java.util.ArrayList<DOOCSComponent> m_Components;
    /**
     * The Array with the props strings
     */
    java.util.ArrayList<String[]> props;
    /**
     * Which Properties should be displayed
     */
    private Levels propsLevel;
    /**
     * Constructor
     */
    public PropsTableModel()
    {
	updateEditorListener= new java.util.ArrayList<>();
	updateListener		 = new java.util.ArrayList<>();
	undoListener		   = new java.util.ArrayList<>();
	m_Components		    = new java.util.ArrayList<>();
	props				   = new java.util.ArrayList<>();
    }
    private final Object lock = new Object();
    
    /**
     * Sets the Parameter lists for the Component
     * @param dcomp All Components to edit
     * @param level The Level
     */
    public void fillProps(DOOCSComponent[] dcomp, Levels level)
    {
	// updateProps takes the same lock again inside this block, which works because Java monitors
	// are reentrant.
	synchronized(lock) {
	    propsLevel= level;
	    m_Components.clear();
	    // A null array leaves the selection empty, so the table ends up with no rows.
	    if(dcomp != null) m_Components.addAll(java.util.Arrays.asList(dcomp));
	    updateProps();
	}
    }
    /**
     * Updates all Props
     */
    private void updateProps()
    {
	synchronized(lock) {
	    props.clear();
    
	    // With no selection the rows are cleared and the table is told so.
	    if(m_Components.isEmpty()) {
		fireTableDataChanged();
		return;
	    }
    
	    // The first selected component fixes the candidate rows and their order; only its
	    // parameters at propsLevel are taken.
	    DOOCSParameter[] paramList= m_Components.get(0).getDOOCSParameterList();
    
	    for( int i= 0; i < paramList.length; i++) {
		if(paramList[i].level == propsLevel) {
		    // Row layout: 0 name, 1 null because the value is read live from the components, 2
		    // type, 3 level, 4 tooltip.
		    String[] row = new String[5];
		    row[0] = paramList[i].parameter;
		    row[1] = null;
		    row[2] = paramList[i].type.toString();
		    row[3] = paramList[i].level.toString();
		    row[4] = paramList[i].tooltip;
		    props.add(row);
		}
	    }
    
    
	    // Each further component narrows the rows to those whose name and type both match one of
	    // its parameters, ignoring case.
	    for(int comp_count= 1; comp_count<m_Components.size(); comp_count++) {
		DOOCSParameter[] actList= m_Components.get(comp_count).getDOOCSParameterList();
		java.util.ArrayList<String[]> tempProps= new java.util.ArrayList<>();
    
		for(int prop_count= 0; prop_count<props.size(); prop_count++) {
		    for(int item_count= 0; item_count<actList.length; item_count++) {
     
			if(props.get(prop_count)[0].equalsIgnoreCase(actList[item_count].parameter)
			   && props.get(prop_count)[2].equalsIgnoreCase(actList[item_count].type.toString())) {
			    if(!actList[item_count].parameter.equalsIgnoreCase("name") && !actList[item_count].parameter.equalsIgnoreCase("bounds"))
				// name and bounds are left out when several components are selected
				tempProps.add(props.get(prop_count));
			    // Stop at the first match so a row is added at most once per component.
			    break;
			}
		    }
		}
		// At SCALE level each narrowing pass appends a synthetic size row of type SIZE without a
		// tooltip.
		if(propsLevel==Levels.SCALE) {
		    String[] row= new String[5];
		    row[0]= "size";
		    row[1]= null;
		    row[2]= "SIZE";
		    row[3]= "SCALE";
		    row[4]= null;
		    tempProps.add(row);
		}
		props= tempProps;
	    }
      
      
	    fireTableDataChanged();
	}
    }
    
    @Override
    public int getColumnCount()
    {
	// Only Property, Value and the type column are shown; the Level entry of columnNames is never
	// reached.
	return 3;
    }
    
    @Override
    public int getRowCount()
    {
	return props.size();
    }
    
    @Override
    public boolean isCellEditable(int row, int col)
    {
	// Only the property name column is read-only.
	if(col==0) return false;
	else return true;
    }
    
    @Override
    public String getColumnName(int col)
    {
	return columnNames[col];
    }
    
    @Override
    public Object getValueAt(int row, int col)
    {
        if(col==0) {
            // The name cell returns a two-element list of name and tooltip, not a plain string.
            ArrayList<String> ret_val = new ArrayList<>();
            ret_val.add(props.get(row)[0]);
            ret_val.add(props.get(row)[4]);
            return ret_val;
	}
	//Holt sich den Inhalt, wenn er nicht gleich ist, wird null zur√ºckgegeben
	if(col==1 || col==4) {
	    // A value is shown only when every selected component has the parameter with the same
	    // string form; one missing or differing value gives null.
	    if(m_Components.get(0).getDOOCSParameter(props.get(row)[0]) == null) {
		return null;
	    }
	    else {
		String ret_val = m_Components.get(0).getDOOCSParameter(props.get(row)[0]).toString();
		for(int i= 1; i<m_Components.size(); i++) {
		    if(ret_val == null || m_Components.get(i).getDOOCSParameter(props.get(row)[0]) == null) {
			ret_val= null;
		    }
		    else if(!ret_val.equals(m_Components.get(i).getDOOCSParameter(props.get(row)[0]).toString())) {
			ret_val= null;
		    }
		}
		return ret_val;
	    }
	}
	// Column 2 returns the stored type string.
	return props.get(row)[col];
    }
    
    @Override
    public void setValueAt(Object value, int row, int col)
    {
	// A null value changes nothing and notifies no listener.
	if(value!=null) {
	    java.awt.Dimension            dim;
	    java.awt.Rectangle            rect;
	    String                    oldValue;
	    // Changes of all selected components are collected here so the undo listeners get them in
	    // a single call.
	    java.util.ArrayList<SetProperty> change = new java.util.ArrayList<>();
	    // Each component's size is clamped from the size entered, not from the one before it.
	    Object input= value;
	    for(int i= 0; i<m_Components.size(); i++) {
		// Sonderfall, Name darf keine Slashes enthalten
		if(props.get(row)[0].equals("name")) {
		    value= value.toString().replace("/", "");
		}
		// Wenn Bounds sich ndern, wird sichergestellt, dass das das Elemrnt in der parent Componenten bleibt
		if(props.get(row)[0].equals("bounds") && !(m_Components.get(i) instanceof EditorPanel)) {
		    // An unparseable bounds string falls back to the current bounds. The result is clamped
		    // into the parent: negative x or y become 0 and width or height are cut at the parent
		    // edge, e.g. parent 400 wide, x 350, width 100 gives width 50.
		    rect= DOOCSParameter.convertToBounds(value.toString());
		    if(rect == null) rect= m_Components.get(i).getBounds();
		    //Sichergestellt, dass das Panel innerhalb seines Parents bleibt
		    java.awt.Component parent= m_Components.get(i).getParent();
		    // A component without a parent ends the whole method here, so no undo entry, table
		    // update or listener call follows.
		    if(parent == null) return;
		    int                 parentWidth  = parent.getWidth();
		    int                 parentHeight = parent.getHeight();
		    if(rect.x<0) rect.x= 0;
		    if(rect.y<0) rect.y= 0;
		    if(rect.x+rect.width>parentWidth) rect.width= parentWidth - rect.x;
		    if(rect.y+rect.height>parentHeight) rect.height= parentHeight - rect.y;
		    m_Components.get(i).setInitialBounds(rect);
		    value= DOOCSParameter.getDoocsBounds(rect);
		}
		// Wenn Size sich ndern, wird sichergestellt, dass das das Element n der parent Componenten bleibt
		if(props.get(row)[0].equals("size") && !(m_Components.get(i) instanceof EditorPanel)) {
		    dim= DOOCSParameter.convertToSize(input.toString());
		    // An unparseable size skips only this component.
		    if(dim == null) continue;
		    int                 x       = m_Components.get(i).getX();
		    int                 y       = m_Components.get(i).getY();
		    java.awt.Rectangle new_rect = new java.awt.Rectangle(x, y, dim.width, dim.height);
		    //Sichergestellt, dass das Panel innerhalb seines Parents bleibt
		    java.awt.Component parent        = m_Components.get(i).getParent();
		    int                 parentWidth  = parent.getWidth();
		    int                 parentHeight = parent.getHeight();
		    // Only the far edges are clamped; x and y stay unchanged, and the value becomes
		    // "width,height".
		    if(new_rect.x+new_rect.width>parentWidth) new_rect.width= parentWidth - new_rect.x;
		    if(new_rect.y+new_rect.height>parentHeight) new_rect.height= parentHeight - new_rect.y;
		    value= new_rect.width+","+new_rect.height;
		}
		//Wenn das Grid ver√§ndert wird, muss das neu erstellt werden
		if(props.get(row)[0].equals("grid") && m_Components.get(i) instanceof DOOCSLayeredPane) {
		    ((DOOCSLayeredPane)m_Components.get(i)).setInitialGrid();
		}
		// Decimal commas become dots, so "1,5" is stored as "1.5".
		if(props.get(row)[2].equalsIgnoreCase("FLOAT") || props.get(row)[2].equalsIgnoreCase("DOUBLE"))
		    value= value.toString().replace(",", ".");
		// The old value is read before setDOOCSParameter below; an unchanged value produces no
		// undo entry. The entry is added before the value is checked against its type.
		oldValue= null;
		if(m_Components.get(i).getDOOCSParameter(props.get(row)[0]) != null) oldValue= m_Components.get(i).getDOOCSParameter(props.get(row)[0]).toString();
		if(oldValue == null || !oldValue.equals(value.toString())) {
		    change.add(new SetProperty(m_Components.get(i), props.get(row)[0], oldValue, value.toString()));
		}
		
		// Die Strings werden nicht √ºber das Regex gepr√ºft, da hneter dem Komma relativ viele Zeichen stehen k√∂nnen
		if(props.get(row)[2].equalsIgnoreCase("STRING")
		   || props.get(row)[2].equalsIgnoreCase("DOOCSADDRESS")
		   || props.get(row)[2].contains("FILE")
		   || props.get(row)[2].contains("COMPONENT")
		   || DOOCSParameter.compareRegex(props.get(row)[2], value.toString())) {
		    m_Components.get(i).setDOOCSParameter(props.get(row)[0], value.toString());
		    // Beim setzen der Gr√∂√üe muss noch zus√§tzlich die Initial-bounds gesetzt werden
		    if(props.get(row)[0].equals("size")) {
			if(!(m_Components.get(i) instanceof EditorPanel)) {
			    m_Components.get(i).setInitialBounds(m_Components.get(i).getBounds());
			}
		    }
		}
		
		// Komponenten wo die adresse vergebn wird
		if( props.get(row)[0].startsWith("adr")
		    || props.get(row)[0].contains("Adr")
		    || props.get(row)[0].equals("function")
		    || props.get(row)[0].startsWith("value")
		    || props.get(row)[0].equalsIgnoreCase("xmlFile")
		    || props.get(row)[0].equalsIgnoreCase("toolTipText")
		    || props.get(row)[0].equalsIgnoreCase("file")
		    || props.get(row)[0].equalsIgnoreCase("dataOp")
		    || props.get(row)[0].equalsIgnoreCase("command")
		    || props.get(row)[0].equalsIgnoreCase("sshPort")
		    || props.get(row)[0].startsWith("property")
		    || props.get(row)[0].startsWith("component") ) {
		    //Canvas suchen
		    Container dcomp= (Container)m_Components.get(i);
		    // Walk up to the enclosing EditorPanel; a component outside one gets no inheritance or
		    // tooltip update.
		    while(dcomp != null && !(dcomp instanceof EditorPanel)) {
			dcomp= dcomp.getParent();
		    }
		    if(dcomp != null) {
			// The tooltip display state is read first and applied again after inherit.
			boolean show= ((EditorPanel)dcomp).showToolTip;
			if(m_Components.get(i) instanceof EditorPanel) {
			    EditorPanel edPanel= (EditorPanel)m_Components.get(i);
			    edPanel.setFullDoocsAddress((String) edPanel.getDOOCSParameter("adr"));
			    // A panel derives its full address from its own adr parameter; other components
			    // inherit again through their parent.
			    DOOCSParser.inherit(edPanel);
			}
			else DOOCSParser.inherit((DOOCSComponent)m_Components.get(i).getParent());
			
			((EditorPanel)dcomp).switchToolTipText(m_Components.get(i), show);
		    }
		}
		
		
		
		
	    }
	    for(int j= 0; j<undoListener.size(); j++) {
		// Undo listeners are called only when at least one component really changed.
		if(!change.isEmpty()) {
		    undoListener.get(j).DOOCSPropertyChanged(change);
		}
	    }
     
	    // Only the value column is repainted here; some properties rebuild all rows below.
	    fireTableCellUpdated(row, 1);
     
	    //Update Editor Treetabelle listener
	    for(int i= 0; i<updateEditorListener.size(); i++) {
		updateEditorListener.get(i).DOOCSComponentPropertiesChanged();
	    }
	    if(props.size() < row) return;
     
	    if(props.get(row)[0].equals("name")
	       || props.get(row)[0].equals("compareValue")
	       || props.get(row)[0].equals("comparator")
	       || props.get(row)[0].contains("Case")
	       || props.get(row)[0].contains("Comparator")
	       || props.get(row)[0].contains("users")
	       || props.get(row)[0].contains("groups")
	       || props.get(row)[0].contains("OS")) {
		
		 //Update Editor Baum listener
		for(int i= 0; i<updateListener.size(); i++) {
		    // Only these properties notify the tree listeners, while the editor listeners above
		    // are called on every edit.
		    updateListener.get(i).DOOCSPanelStructureChanged();
		}
	    }
	    
	    //Neu zeichen, wenn die Anzahl der Parameter neu initialisiert wird
	    if(props.get(row)[0].equals("function")
	       || props.get(row)[0].equals("passwordField")
	       || props.get(row)[0].equals("inputField")
	       || props.get(row)[0].equals("borderType")
	       || props.get(row)[0].equals("representation")
	       || props.get(row)[0].equals("colorMap")
	       || props.get(row)[0].equals("fillWithColorMap")
	       || props.get(row)[0].equals("gradient")
	       || props.get(row)[0].equals("persistanceMode")
	       || props.get(row)[0].equals("heatMapMode")
	       || props.get(row)[0].equals("animated")
	       || props.get(row)[0].equals("file")
	       || props.get(row)[0].equals("doubleClickAction")
	       || (props.get(row)[0].startsWith("property") && !props.get(row)[0].startsWith("propertyValue") )
	       || props.get(row)[0].contains("component")
	       || props.get(row)[0].contains("displayStatus")
	       || props.get(row)[0].contains("editable")
	       || props.get(row)[0].contains("showDescription")
	       || props.get(row)[0].equals("show")
	       || props.get(row)[0].contains("adr")
	       || props.get(row)[0].startsWith("statusValue")
	       || props.get(row)[0].contains("strokeSize")
	       || props.get(row)[0].contains("flowChartSymbol")
	       || props.get(row)[0].contains("sparklineMode")
	       || props.get(row)[0].contains("showBorder")
	       || props.get(row)[0].equals("bgTransparent")
	       ) {
		// Rebuilding the rows can change row indices and the row count after this call.
		updateProps();
	    }
	}
    }
    
    /**
     * Returns the List with all possible state values for a property
     * @param row Row der Property
     */
    public Object[] getOptionList(int row)
    {
	// Allowed values come from the first selected component only.
	DOOCSComponent actComp= m_Components.get(0);
	if(actComp != null) {
	    return actComp.getDOOCSPropertyAllowedValues(props.get(row)[0]);
	}
	else {
	    return new String[] {"ERROR!"};
	}
    }
    
    /**
     * Adds a Listener for notification of an updated DOOCSComponent
     * @param due The event
     */
    public void addDOOCSUpdateTreeListener(DOOCSUpdateTreeEvent due)
    {
	updateListener.add(due);
    }
    
    /**
     * Adds a Listener for notification of an updated DOOCSComponent
     * @param due The event
     */
    public void addDOOCSUpdateEditorListener(DOOCSUpdateEditorEvent due)
    {
	updateEditorListener.add(due);
    }
    
    /**
     * Adds a Listener for a new di event
     * @param due The new event
     */
    public void addDOOCSUndoPropertyChangeListener(UNDOPropertyChangeEvent due)
    {
	undoListener.add(due);
    }
}
