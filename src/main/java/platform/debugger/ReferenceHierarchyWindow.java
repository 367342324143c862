/*
 * Shows one dialog holding a tree of disassembler references that grows from a single origin, and
 * moves the debugger's selection to the address of a node the user double-clicks. A static field
 * keeps at most one window. open either builds that window or gives the existing one a fresh tree
 * model for the new origin, then selects either the origin row or the child matching a given
 * address. close disposes the window and clears the field. Tree nodes wrap Reference objects and
 * create their child nodes only when the tree first asks for them, so a deep hierarchy is walked
 * only as far as it is expanded.
 */
package platform.debugger;

import disassembler.Z80Disassembler;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import platform.Emulicious;

public class ReferenceHierarchyWindow extends JDialog
{
	/**
	 * The one live dialog, or null when none is open; open sets it and close clears it.
	 */
	private static ReferenceHierarchyWindow window;
	
	private final Debugger debugger;
	private final JTree tree;
	
	
	
	/**
	 * Paints the icon into an ARGB image scaled by factor, so a 16x16 icon with factor 1.25
	 * becomes 20x20. A null icon is returned unchanged.
	 */
	private Icon scaleIcon(Icon icon, float factor)
	{
		if(icon!=null && (int)(icon.getIconWidth()*factor)<Integer.MAX_VALUE && (int)(icon.getIconHeight()*factor)<Integer.MAX_VALUE)
		{
			final BufferedImage img = new BufferedImage((int)(icon.getIconWidth()*factor),(int)(icon.getIconHeight()*factor),BufferedImage.TYPE_INT_ARGB);
			final Graphics2D g2d = img.createGraphics();
			g2d.scale(factor,factor);
			icon.paintIcon(tree,g2d,0,0);
			g2d.dispose();
			return new ImageIcon(img);
		}
		return icon;
	}
	
	private void scaleIcons(float factor)
	{
		// This runs from the constructor before the custom renderer is installed, so the tree
		// still has its default renderer and the cast holds.
		DefaultTreeCellRenderer rend = (DefaultTreeCellRenderer)tree.getCellRenderer();
		if(rend!=null)
		{
			rend.setOpenIcon(scaleIcon(rend.getOpenIcon(),factor));
			rend.setClosedIcon(scaleIcon(rend.getClosedIcon(),factor));
			rend.setLeafIcon(scaleIcon(rend.getLeafIcon(),factor));
		}
	}
	
	private ReferenceHierarchyWindow(final Debugger myDebugger, final Z80Disassembler.Reference origin)
	{
		super();
		
		setTitle(Emulicious.TITLE+" - Reference Hierarchy");
		setIconImages(myDebugger.getIconImages());
		
		debugger = myDebugger;
		tree = new JTree(new ReferenceTreeNode(origin));
		tree.setFont(new Font(Font.MONOSPACED,tree.getFont().getStyle(),tree.getFont().getSize()));
		
		// The row height is fitted to a sample rendered in the monospaced font. Icons are then
		// scaled by the ratio of the new height to the old, so a change from 16 to 20 gives a
		// factor of 1.25.
		final int origSize = tree.getRowHeight();
		Component comp = tree.getCellRenderer().getTreeCellRendererComponent(tree,"ReferenceHierarchy",false,false,false,0,false);
		tree.setRowHeight(comp.getPreferredSize().height);
		
		scaleIcons((float)tree.getRowHeight()/origSize);
		
		// A toggle click count of zero stops double-clicks from expanding or collapsing nodes, so
		// a double-click only jumps to an address.
		tree.setToggleClickCount(0);
		tree.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(final MouseEvent e)
			{
				// Acts on every even click count (2, 4, …), so each pair of quick clicks triggers
				// one jump.
				if(SwingUtilities.isLeftMouseButton(e) && e.getClickCount()>0 && (e.getClickCount()&1)==0)
				{
					TreePath path = tree.getSelectionPath();
					if(path!=null)
					{
						Object comp = path.getLastPathComponent();
						if(comp instanceof ReferenceTreeNode)
						{
							ReferenceTreeNode node = (ReferenceTreeNode)comp;
							// Port, RAM and SRAM references each select their own view; anything
							// else is treated as a code address.
							if(node.isPortReference())
							{
								myDebugger.setSelectedPort(node.getAddress());
							}
							else if(node.isRAMreference())
							{
								myDebugger.setSelectedRAMaddress(node.getAddress());
							}
							else if(node.isSRAMreference())
							{
								myDebugger.setSelectedSRAMaddress(node.getAddress());
							}
							else
							{
								myDebugger.setSelectedAddress(node.getAddress());
							}
						}
					}
				}
			}
		});
		tree.setCellRenderer(new DefaultTreeCellRenderer()
		{
			@Override
			public Component getTreeCellRendererComponent(final JTree tree, final Object value, final boolean sel, final boolean expanded, final boolean leaf, final int row, final boolean hasFocus)
			{
				final Component comp = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
				if(value instanceof ReferenceTreeNode)
				{
					ReferenceTreeNode node = (ReferenceTreeNode)value;
					// The debugger picks the icon from the default icon, whether the node is a
					// leaf, and 'C' or 'D' for code or data.
					setIcon(myDebugger.getDefaultIcon(getIcon(),leaf,node.getIconChar()));
				}
				return comp;
			}
		});
		
		add(new JScrollPane(tree), BorderLayout.CENTER);
		
		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				close();
			}
		});
		
		// Escape goes through the same static close as the window's close button, so the shared
		// field is cleared either way.
		getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Close");
		getRootPane().getActionMap().put("Close",new AbstractAction()
		{
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				close();
			}
		});
		
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		// Lets the debugger register its run actions on this dialog's root pane.
		myDebugger.installRunActions(getRootPane());
	}
	
	
	
	public static void close()
	{
		if(window!=null)
		{
			window.dispose();
			window = null;
		}
	}
	
	public static void open(final Debugger myDebugger, final Z80Disassembler.Reference origin)
	{
		// A reference of -1 makes the origin row the selection.
		open(myDebugger, origin, -1);
	}
	
	public static void open(final Debugger myDebugger, final Z80Disassembler.Reference origin, final int reference)
	{
		if(window==null)
		{
			window = new ReferenceHierarchyWindow(myDebugger, origin);
		}
		else
		{
			// A throwaway JTree is built only to get a model around a new root node. The node is
			// created with window.new because nodes read labels through the outer window's
			// debugger.
			window.tree.setModel((new JTree(window.new ReferenceTreeNode(origin))).getModel());
		}
		if(reference>=0)
		{
			// JTree expands a non-leaf root when the model is set, so row 1+i is the i-th child of
			// the origin. This holds only while node children follow the order of
			// origin.getChildren(). The first child with a matching address wins, and no row is
			// selected here if none matches.
			List<Z80Disassembler.Reference> refs = new ArrayList<Z80Disassembler.Reference>(origin.getChildren());
			for(int i=0; i<refs.size(); i++)
			{
				if(refs.get(i).getAddress()==reference)
				{
					window.tree.setSelectionRow(1+i);
					break;
				}
			}
		}
		else
		{
			window.tree.setSelectionRow(0);
		}
		
		window.setLocationRelativeTo(myDebugger);
		window.pack();
		window.setVisible(true);
	}
	
	
	
	/**
	 * Adapts a Reference to Swing's TreeNode. Each node keeps its parent link, and the root is the
	 * only node whose parent is null.
	 */
	private class ReferenceTreeNode implements TreeNode
	{
		private final ReferenceTreeNode parent;
		private final Z80Disassembler.Reference reference;
		/**
		 * Stays null until getChildren first runs, then caches the wrapped children in the same
		 * order as reference.getChildren().
		 */
		private ArrayList<ReferenceTreeNode> children;
		
		
		private ReferenceTreeNode(final Z80Disassembler.Reference ref, final ReferenceTreeNode par)
		{
			parent = par;
			reference = ref;
		}
		
		public ReferenceTreeNode(final Z80Disassembler.Reference origin)
		{
			this(origin,null);
		}
		
		
		
		@Override
		public Enumeration<ReferenceTreeNode> children()
		{
			return Collections.enumeration(getChildren());
		}
		
		private ArrayList<ReferenceTreeNode> getChildren()
		{
			if(children==null)
			{
				children = new ArrayList<ReferenceTreeNode>();
				for(Z80Disassembler.Reference ref : reference.getChildren())
				{
					children.add(new ReferenceTreeNode(ref,this));
				}
			}
			return children;
		}
		
		public int getAddress()
		{
			return reference.getAddress();
		}
		
		public boolean isPortReference()
		{
			return reference instanceof Z80Disassembler.PortReference;
		}
		
		public boolean isRAMreference()
		{
			return reference instanceof Z80Disassembler.RamReference;
		}
		
		public boolean isSRAMreference()
		{
			return reference instanceof Z80Disassembler.SramReference;
		}
		
		public char getIconChar()
		{
			return reference.isCode() ? 'C' : 'D';
		}
		
		@Override
		public boolean getAllowsChildren()
		{
			return true;
		}
		
		@Override
		public TreeNode getChildAt(final int childIndex)
		{
			return getChildren().get(childIndex);
		}
		
		@Override
		public int getChildCount()
		{
			return getChildren().size();
		}
		
		@Override
		public int getIndex(final TreeNode node)
		{
			return getChildren().indexOf(node);
		}
		
		@Override
		public TreeNode getParent()
		{
			return parent;
		}
		
		@Override
		public boolean isLeaf()
		{
			// Asking whether a node is a leaf builds its children, so rendering a node already
			// walks one level of its references.
			return getChildren().isEmpty();
		}
		
		@Override
		public String toString()
		{
			// The root row names its target. A negative label address means there is no code
			// label, so an SRAM label or a RAM label is used, and a port label if that lookup
			// returns null.
			if(parent==null)
			{
				if(reference.getLabelAddress()<0)
				{
					String label = null;
					// A label address of -2 marks an SRAM reference
					if(reference.getLabelAddress()==-2)
					{
						label = Debugger.getSramLabel(reference.getAddress());
					}
					else
					{
						label = debugger.getRamLabel(reference.getAddress());
					}
					if(label==null)
					{
						label = debugger.getPortLabel(reference.getAddress());
					}
					return "References to "+label;
				}
				return "References to "+debugger.getLabel(reference.getLabelAddress());
			}
			// A child row shows the label of its label address, then its own address in upper-case
			// hex, so address 0x1a2b appears as "1A2B".
			return debugger.getLabel(reference.getLabelAddress())+" : "+Integer.toHexString(getAddress()).toUpperCase();
		}
	}
}
