import com.jcraft.jsch.Session;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import javax.swing.DropMode;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

@SuppressWarnings("serial")
class FileBrowser0 {
	static int windowCount = 0;
	static TreeMap<String, Session> sessions = new TreeMap<String, Session>();
	static boolean windowsXPDSTHack;
	static final Color RED;
	
	static class TableData {
		MyPath path;
		long size;
		long mtime;
		
		TableData(MyPath path) {
			this.path = path;
			if (path.isLink()) {
				size = -1;
			} else {
				size = path.size();
			}
			mtime = path.getMTime();
		}
		
		public String toString() {
			return path.fullName();
		}
	}

	Direction[] d = Direction.values();

	static class CompareTableData {
		boolean check;
		TableData left;
		Direction direction;
		TableData right;
		
		CompareTableData(TableData left, Direction direction, TableData right) {
			this.check = direction.defaultCheck();
			this.left = left;
			this.direction = direction;
			this.right = right;
		}
		
		public String toString() {
			return String.valueOf(left) + " " + direction + " " + String.valueOf(right);
		}
	}
	
	@SuppressWarnings("boxing")
	class PathCompare extends JFrame {
		MyPath left;
		MyPath right;
		ArrayList<CompareTableData> compareData = new ArrayList<CompareTableData>();

		CompareTableModel compareTableModel = new CompareTableModel();
		JTable compareTable = new JTable();
		JLabel[] countLabels = new JLabel[Direction.values().length];
		JLabel message;
		JButton refresh;
		JButton synchronize;
		
		boolean localXPDSTHack;
		
		void initPathCompare(MyPath leftPath, MyPath rightPath) {
			super.setTitle(leftPath.fullName() + "   " + rightPath.fullName());

			{
				final MyComboBox leftBox = new MyComboBox(leftPath);
				final MyComboBox rightBox = new MyComboBox(rightPath);
				final JPanel comboPanel = new JPanel(new SpringLayout());

				{
					ComboBoxPanel b = new ComboBoxPanel(leftBox);
					comboPanel.add(b);
				}

				{
					refresh = new JButton("refresh") {
						{
							addMouseListener(new MouseAdapter() {
								public void mouseClicked(final MouseEvent e) {
									left = endEditing(leftBox);
									right = endEditing(rightBox);
									e.getButton();
									// A right click compares without the DST adjustment.
									switch ( e.getButton() ) {
									case MouseEvent.BUTTON1:
										localXPDSTHack = windowsXPDSTHack;
										break;
									case MouseEvent.BUTTON3:
										localXPDSTHack = false;
										break;
									default:
										return;
									}
									compareData.clear();
									final Color background = getBackground();
									Color synBackground = synchronize.getBackground();
									if (background.equals(Color.RED) || synBackground.equals(Color.RED)) {
										System.err.println("BUSY");
										return;
									}
									setBackground(Color.RED);
									new Thread("refresh") {
										public void run() {
											compareDirectories(left, right, compareData);
											SwingUtilities.invokeLater(new Runnable() {
												public void run() {
													updateCounts();
													compareTableModel.fireTableDataChanged();
													PathCompare.this.refresh.setBackground(background);
												}
											});
										}
									}.start();
								}
							});
						}
					};
					comboPanel.add(refresh);
				}

				{
					ComboBoxPanel b = new ComboBoxPanel(rightBox);
					comboPanel.add(b);
				}

				{
					SpringLayout layout = (SpringLayout)comboPanel.getLayout();
					SpringLayout.Constraints pC = layout.getConstraints(comboPanel);
					SpringLayout.Constraints leftC = layout.getConstraints(comboPanel.getComponent(0));
					SpringLayout.Constraints centerC = layout.getConstraints(comboPanel.getComponent(1));
					SpringLayout.Constraints rightC = layout.getConstraints(comboPanel.getComponent(2));
					leftC.setWidth(Spring.constant(10, 100, 1000));
					rightC.setWidth(Spring.constant(10, 100, 1000));
					Spring height = Spring.max(leftC.getHeight(), centerC.getHeight());
					height = Spring.max(height, rightC.getHeight());
					layout.putConstraint(SpringLayout.NORTH, comboPanel.getComponent(0), 0, SpringLayout.NORTH, comboPanel.getComponent(1));
					layout.putConstraint(SpringLayout.NORTH, comboPanel.getComponent(1), 0, SpringLayout.NORTH, comboPanel);
					layout.putConstraint(SpringLayout.NORTH, comboPanel.getComponent(2), 0, SpringLayout.NORTH, comboPanel.getComponent(1));
					layout.putConstraint(SpringLayout.SOUTH, comboPanel, 0, SpringLayout.SOUTH, comboPanel.getComponent(1));
					layout.putConstraint(SpringLayout.WEST, comboPanel.getComponent(0), 0, SpringLayout.WEST, comboPanel);
					layout.putConstraint(SpringLayout.WEST, comboPanel.getComponent(1), 0, SpringLayout.EAST, comboPanel.getComponent(0));
					layout.putConstraint(SpringLayout.WEST, comboPanel.getComponent(2), 0, SpringLayout.EAST, comboPanel.getComponent(1));
					layout.putConstraint(SpringLayout.EAST, comboPanel, 0, SpringLayout.EAST, comboPanel.getComponent(2));
				}

				this.add(comboPanel, BorderLayout.NORTH);
			}

			this.compareTable.setModel(compareTableModel);
			this.compareTable.setOpaque(true);
			this.compareTable.setAutoCreateColumnsFromModel(true);
			this.compareTable.setFillsViewportHeight(true);
			this.compareTable.setRowSelectionAllowed(true);
			this.compareTable.setColumnSelectionAllowed(false);
			this.compareTable.setCellSelectionEnabled(false);
			this.compareTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			this.compareTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			this.compareTable.setRowSelectionAllowed(true);
			this.compareTable.setColumnSelectionAllowed(false);
			this.compareTable.setDragEnabled(true);
			this.compareTable.setDropMode(DropMode.ON);

			this.compareTable.setDefaultRenderer(Direction.class, new DefaultTableCellRenderer() {
				Direction direction;
				public Component getTableCellRendererComponent(JTable table, Object direction, boolean isSelected, boolean hasFocus, int row, int column) {
					this.direction = compareData.get(row).direction;
					CompareTableData data = compareData.get(row);
					setToolTipText(null);
					return this;
				}
				public void paint(Graphics g) {
					direction.icon(g, compareTable.getColumnModel().getColumn(4).getWidth(), compareTable.getRowHeight()-1);
				}
			});

			this.compareTable.setDefaultRenderer(String.class, new DefaultTableCellRenderer() {
				public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int viewColumn) {
					int column = table.convertColumnIndexToModel(viewColumn);
					{
						Color fg = table.getForeground();
						Color bg = table.getBackground();
						this.setForeground(fg);
						this.setBackground(bg);
					}
					if (isSelected) {
						Color fg = table.getSelectionForeground();
						Color bg = table.getSelectionBackground();
						this.setForeground(fg);
						this.setBackground(bg);
					}
					CompareTableData data = compareData.get(row);
					setToolTipText(null);
					switch (column) {
					case 0:
						break;
					case 1: {
						MyPath base = null;
						MyPath path = null;
						if (data.left != null) {
							base = left;
							path = data.left.path;
						} else if (data.right != null) {
							base = right;
							path = data.right.path;
						}
						String suffix = getSuffix(base, path);
						this.setValue(suffix);
						this.setHorizontalAlignment(SwingConstants.LEFT);
						setToolTipText(getSuffix(base, path).toString());
						break;
					}
					case 2:
						if (data.left == null) {
							this.setValue("");
						} else {
							if (data.left.path.isLink()) {
								byte[] badName = data.left.path.readLink();
								if (badName == null) {
									this.setValue("?????");
								} else {
									this.setValue(bytesToString(badName));
								}
								this.setHorizontalAlignment(SwingConstants.LEFT);
							} else {
								this.setValue(addCommas("" + data.left.size));
								this.setHorizontalAlignment(SwingConstants.RIGHT);
							}
							if (!isSelected && data.left.path.isLink()) {
								this.setBackground(new Color(0xffffc0));
							}
						}
						break;
					case 3: {
						if (data.left == null) {
							this.setValue("");
						} else {
							Date date = new Date(data.left.mtime);
							this.setValue(date.toString());
							this.setHorizontalAlignment(SwingConstants.LEFT);
							if (!isSelected && data.left.path.isLink()) {
								this.setBackground(new Color(0xffffc0));
							}
						}
						break;
					}
					case 5:
						if (data.right == null) {
							this.setValue("");
						} else {
							if (data.right.path.isLink()) {
								byte[] badName = data.right.path.readLink();
								if (badName == null) {
									this.setValue("?????");
								} else {
									this.setValue(bytesToString(badName));
								}
								this.setHorizontalAlignment(SwingConstants.LEFT);
							} else {
								this.setValue(addCommas("" + data.right.size));
								this.setHorizontalAlignment(SwingConstants.RIGHT);
							}
							if (!isSelected && data.right.path.isLink()) {
								this.setBackground(new Color(0xffffc0));
							}
						}
						break;
					case 6: {
						if (data.right == null) {
							this.setValue("");
						} else {
							Date date = new Date(data.right.mtime);
							this.setValue(date.toString());
							this.setHorizontalAlignment(SwingConstants.LEFT);
							if (!isSelected && data.right.path.isLink()) {
								this.setBackground(new Color(0xffffc0));
							}
						}
						break;
					}
					default:
						throw new Error("Bad table column: " + column);
					}
					return this;
				}
			});

			{
				int[] tableColumnWidths = {20, 150, 150, 210, 50, 150, 210};
				for (int i = 0; i < compareTableModel.tableColumnNames.length; i++) {
					TableColumn column = compareTable.getColumnModel().getColumn(i);
					column.setPreferredWidth(tableColumnWidths[i]);
				}
			}

			{
				TableCellRenderer r = this.compareTable.getTableHeader().getDefaultRenderer();
				((DefaultTableCellRenderer)r).setHorizontalAlignment(SwingConstants.LEFT);
			}

			this.compareTable.addMouseListener(new MouseAdapter() {
				public void mouseClicked(final MouseEvent e) {
					Point point = e.getPoint();
					int col = compareTable.convertColumnIndexToModel(compareTable.columnAtPoint(point));
					int row = compareTable.rowAtPoint(point);
					if (row < 0) { return; }
					if (col == 4 && row >= 0 && e.getButton() == MouseEvent.BUTTON1) {
						CompareTableData data = compareData.get(row);
						compareTableModel.setValueAt(data.direction.nextDirection(), row, col);
						updateCounts();
					} else if (e.getButton() == MouseEvent.BUTTON3) {
						TableData left = compareData.get(row).left;
						if (left != null) {
							if (col == 2 || col == 3) {
								if (left.path.isFile()) {
									makeFileEditWindow(left.path);
								}
								if (left.path.isDirectory()) {
									makeBrowser(left.path);
								}
							}
						}
						TableData right = compareData.get(row).right;
						if (right != null) {
							if (col == 5 || col == 6) {
								if (right.path.isFile()) {
									makeFileEditWindow(right.path);
								}
								if (right.path.isDirectory()) {
									makeBrowser(right.path);
								}
							}
						}
						if (col == 4) {
							if (left == null || right == null) { return; }
							if (!left.path.isFile() || !right.path.isFile()) { return; }
							diff(left.path, right.path);
						}
					}
				}
			});

			JScrollPane tableScrollPane = new JScrollPane(this.compareTable);
			{
				int[] tableColumnWidths = {20, 150, 150, 210, 50, 150, 210};
				int scrollWidth = 0;
				for (int i = 0; i < tableColumnWidths.length; i++) {
					scrollWidth += tableColumnWidths[i];
				}
				scrollWidth += 3*(tableColumnWidths.length-1);
				tableScrollPane.setPreferredSize(new Dimension(scrollWidth, 500));
			}
			this.add(tableScrollPane, BorderLayout.CENTER);

			JPanel bottom = new JPanel(new GridBagLayout());
			{

				JPanel buttons = new JPanel(new GridLayout(2, 0));
				{
					buttons.add(new JButton("Select All") {{
						addMouseListener(new MouseAdapter() {
							public void mouseClicked(final MouseEvent e) {
								compareTable.selectAll();
							}
						});
					}});
					buttons.add(new JButton("Check All") {{
						addMouseListener(new MouseAdapter() {
							public void mouseClicked(final MouseEvent e) {
								for (int i = 0; i < compareData.size(); i++) {
									if (!compareData.get(i).check) {
										compareTableModel.setValueAt(true, i, 0);
									}
								}
								updateCounts();
							}
						});
					}});
					buttons.add(new JButton("Check Selected") {{
						addMouseListener(new MouseAdapter() {
							public void mouseClicked(final MouseEvent e) {
								for (int i : compareTable.getSelectedRows()) {
									if (!compareData.get(i).check) {
										compareTableModel.setValueAt(true, i, 0);
									}
								}
								updateCounts();
							}
						});
					}});
					buttons.add(new JButton("Target Left") {{
						addMouseListener(new MouseAdapter() {
							public void mouseClicked(final MouseEvent e) {
								for (int i : compareTable.getSelectedRows()) {
									CompareTableData data = compareData.get(i);
									compareTableModel.setValueAt(data.direction.targetLeft(), i, 4);
								}
								updateCounts();
							}
						});
					}});
					buttons.add(new JButton("Target Right") {{
						addMouseListener(new MouseAdapter() {
							public void mouseClicked(final MouseEvent e) {
								for (int i : compareTable.getSelectedRows()) {
									CompareTableData data = compareData.get(i);
									compareTableModel.setValueAt(data.direction.targetRight(), i, 4);
								}
								updateCounts();
							}
						});
					}});
					buttons.add(new JButton("Unselect All") {{
						addMouseListener(new MouseAdapter() {
							public void mouseClicked(final MouseEvent e) {
								compareTable.clearSelection();
							}
						});
					}});
					buttons.add(new JButton("Uncheck All") {{
						addMouseListener(new MouseAdapter() {
							public void mouseClicked(final MouseEvent e) {
								for (int i = 0; i < compareData.size(); i++) {
									if (compareData.get(i).check) {
										compareTableModel.setValueAt(false, i, 0);
									}
								}
								updateCounts();
							}
						});
					}});
					buttons.add(new JButton("Uncheck Selected") {{
						addMouseListener(new MouseAdapter() {
							public void mouseClicked(final MouseEvent e) {
								for (int i : compareTable.getSelectedRows()) {
									if (compareData.get(i).check) {
										compareTableModel.setValueAt(false, i, 0);
									}
								}
								updateCounts();
							}
						});
					}});
					buttons.add(new JButton("Default Target") {{
						addMouseListener(new MouseAdapter() {
							public void mouseClicked(final MouseEvent e) {
								for (int i : compareTable.getSelectedRows()) {
									CompareTableData data = compareData.get(i);
									compareTableModel.setValueAt(data.direction.targetDefault(), i, 4);
								}
								updateCounts();
							}
						});
					}});
					synchronize = new JButton("Synchronize") {{
						addMouseListener(new MouseAdapter() {
							public void mouseClicked(final MouseEvent e) {
								int buttonNumber = e.getButton();
								// A right click only transfers modification times.
								boolean selection;
								switch ( buttonNumber ) {
								case MouseEvent.BUTTON1:
									selection = false;
									break;
								case MouseEvent.BUTTON3:
									selection = true;
									break;
								default:
									return;
								}
								final Color background = getBackground();
								Color rBack = refresh.getBackground();
								if (background.equals(Color.RED) || rBack.equals(Color.RED)) {
									System.err.println("BUSY");
									return;
								}
								setBackground(Color.RED);
								new Thread("Synchronize") {
									public void run() {
										for (int i = 0; i < compareData.size(); i++) {
											final int ii = i;
											CompareTableData data = compareData.get(i);
											if (data.check) {
												final MyPath l;
												String s = null;
												if (data.left != null) {
													l = data.left.path;
													s = getSuffix(left, l);
												} else {
													l = changePrefix(right, left, data.right.path);
												}
												final MyPath r;
												if (data.right != null) {
													r = data.right.path;
													s = getSuffix(right, r);
												} else {
													r = changePrefix(left, right, data.left.path);
												}
												final String suffix = s;
												SwingUtilities.invokeLater(new Runnable() {
													public void run() {
														message.setText(suffix);
													}
												});
												boolean b;
												if (!selection) {
													b = data.direction.doOperation(l, r, message);
												} else {
													b = data.direction.doTime(l, r, message);
												}
												if (b) {
													SwingUtilities.invokeLater(new Runnable() {
														public void run() {
															compareTableModel.setValueAt(false, ii, 0);
														}
													});
												}
											}
										}
										SwingUtilities.invokeLater(new Runnable() {
											public void run() {
												setBackground(background);
											}
										});
									}
								}.start();
							}
						});
					}};
					buttons.add(synchronize);
				}
				bottom.add(buttons, new GridBagConstraints() {{
					//1st row
					gridx = 0;
					gridy = 0;
					gridwidth = REMAINDER;
					anchor = LINE_START;
					fill = HORIZONTAL;
					weightx = 0.5;
				}});

				JPanel counts = new JPanel(new GridLayout(4, 0));
				{
					for (int h = 0; h < d.length; h += d.length/2) {
						for (int i = h; i < h+d.length/2; i++) {
							final int j = i;
							counts.add(new JLabel(" ") {
								{
									addMouseListener(new MouseAdapter() {
										public void mouseClicked(MouseEvent e) {
											for (int k = 0; k < compareData.size(); k++) {
												if (!compareTable.isRowSelected(k)) {
													if (compareData.get(k).direction.ordinal() == j) {
														compareTable.addRowSelectionInterval(k, k);
													}
												}
											}
										}
									});
									setToolTipText("Select matching rows");
								}
								public void paint(Graphics g) {
									super.paint(g);
									d[j].icon(g, this.getWidth(), this.getHeight()-1);
								}
							});
						}
						for (int i = h; i < h+d.length/2; i++) {
							final int j = i;
							JLabel label = new JLabel("" + j, SwingConstants.CENTER);
							countLabels[j] = label;
							counts.add(label);
						}
					}
				}
				bottom.add(counts, new GridBagConstraints() {{
					gridx = 0;
					gridy = 1;
					gridwidth = REMAINDER;
					anchor = LINE_START;
					fill = HORIZONTAL;
					weightx = 0.5;
				}});

				message = new JLabel("message", SwingConstants.LEFT);
				bottom.add(message, new GridBagConstraints() {{
					gridx = 0;
					gridy = 2;
					fill = HORIZONTAL;
					weightx = 0.5;
				}});
			}

			this.add(bottom, BorderLayout.SOUTH);

			this.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					if (--windowCount == 0) {
						for (Map.Entry<String,Session> pair: sessions.entrySet()) {
							pair.getValue().disconnect();
						}
						writeOptions();
					}
					PathCompare.this.dispose();
				}
			});
			windowCount++;
			updateCounts();
		}
		
	}

	static class SSHWindow extends JFrame {
		static final long serialVersionUID = 42L;
		final byte ALERT_CODE = 7;
		final byte BACKSPACE_CODE = 8;
		final byte ESC_CODE = 27;
		final byte CNTRL_O = 15;
	}

}
