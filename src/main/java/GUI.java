/*
 * Builds a Swing window with a list of aircraft names on the left, a side panel holding a state
 * label, a version box, action buttons and totals, and an output area below. Each button runs a
 * Job on the selected aircraft, shows any exception's message in the output area, then calls
 * refresh, which rebuilds the list from Aircraft.aircraftrecords and redraws the selection. The
 * shared showing flag is set while the code itself refills the list and version box, so their
 * listeners ignore those events. open must run first, since showSelected uses the buttons it
 * assigns.
 */
import java.awt.BorderLayout;
import java.awt.GridLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class GUI
{

	public static JTextArea outputarea = new JTextArea(4, 60);
	public static DefaultListModel<String> names = new DefaultListModel<String>();
	public static JList<String> list = new JList<String>(names);
	public static JLabel state = new JLabel();
	public static JComboBox<String> versions = new JComboBox<String>();
	public static JLabel totals = new JLabel();
	public static JPanel side = new JPanel(new GridLayout(0, 1));
	/**
	 * These stay null until open assigns them, and showSelected dereferences all four.
	 */
	public static JButton download, enable, disable, update;
	public static boolean showing;

	/**
	 * Lets a button action throw checked exceptions, which the handler in button catches.
	 */
	interface Job
	{
		void run(Aircraft a) throws Exception;
	}

	public static void open()
	{
		JFrame frame = new JFrame("FGWings");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		outputarea.setEditable(false);
		outputarea.setLineWrap(true);
		side.add(state);
		side.add(versions);
		download = button("Download", a -> a.downloadAircraft());
		enable = button("Enable", a -> a.enableAircraft());
		disable = button("Disable", a -> a.disableAircraft());
		// The selected aircraft is ignored here: the check covers every installed aircraft, as
		// does "Update all" below.
		button("Check for updates", a -> Aircraft.checkInstalledForUpdates());
		update = button("Update", a -> a.updateAircraft());
		button("Update all", a -> Aircraft.updateAll());
		button("Refresh list", a ->
		{
			Aircraft.updaterecords();
			Aircraft.checkAllInstalled();
			Aircraft.checkForDeactivated();
		});
		side.add(totals);
		list.addListSelectionListener(e ->
		{
			if(!showing)
			{
				showSelected();
			}
		});
		versions.addActionListener(e ->
		{
			Aircraft a = Aircraft.getAircraftByName(list.getSelectedValue());
			// The box is filled in the order of a.branches, so its index matches currentbranch and
			// the branch switches only when the user picks a different version.
			if(!showing && versions.getSelectedIndex() != a.currentbranch)
			{
				a.switchBranch((String) versions.getSelectedItem());
				refresh();
			}
		});
		frame.add(new JScrollPane(list), BorderLayout.WEST);
		frame.add(side, BorderLayout.CENTER);
		frame.add(new JScrollPane(outputarea), BorderLayout.SOUTH);
		refresh();
		// The list starts empty, so refresh selects nothing; selecting the first row fires the
		// listener, which shows that aircraft.
		list.setSelectedIndex(0);
		frame.pack();
		frame.setVisible(true);
	}

	private static JButton button(String label, Job job)
	{
		JButton b = new JButton(label);
		b.addActionListener(e ->
		{
			try
			{
				// The aircraft is null when nothing is selected; refresh runs after success or
				// failure, so the display shows any change the job made.
				job.run(Aircraft.getAircraftByName(list.getSelectedValue()));
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				outputarea.setText("Error: " + ex.getMessage());
			}
			refresh();
		});
		side.add(b);
		return b;
	}

	// the list, the selected aircraft and the totals, as they are now
	public static void refresh()
	{
		// Clearing the model drops the selection, so the name is saved first and reselected after
		// the list is rebuilt; a name that is gone leaves no selection.
		String selected = list.getSelectedValue();
		showing = true; // the rebuilt list shows the selection once, below
		names.clear();
		for(Aircraft a : Aircraft.aircraftrecords)
		{
			names.addElement(a.name);
		}
		list.setSelectedValue(selected, true);
		showSelected();
	}

	public static void showSelected()
	{
		Aircraft a = Aircraft.getAircraftByName(list.getSelectedValue());
		showing = true;
		versions.removeAllItems();
		state.setText("");
		if(a != null)
		{
			// Branches are looked up lazily, only for an enabled aircraft that has none yet.
			if(a.enabled && a.branches.isEmpty())
			{
				a.discoverBranches();
			}
			for(String b : a.branches)
			{
				versions.addItem(b);
			}
			versions.setSelectedIndex(a.currentbranch);
			// For example, "777: enabled, update available"; a clone that is not enabled reads
			// "disabled".
			state.setText(a.name + ": " + (!a.cloned ? "not downloaded" : a.enabled ? "enabled" : "disabled") + (a.updateavailable ? ", update available" : ""));
		}
		// Each button is usable only in the state it changes: download before cloning, enable for
		// a disabled clone, disable and version choice while enabled.
		download.setEnabled(a != null && !a.cloned);
		enable.setEnabled(a != null && a.cloned && !a.enabled);
		disable.setEnabled(a != null && a.enabled);
		update.setEnabled(a != null && a.updateavailable);
		versions.setEnabled(a != null && a.enabled);
		totals.setText("Aircraft: " + Aircraft.totalaircraft + "   Installed: " + Aircraft.totalinstalled + "   Updates available: " + Aircraft.totalupdatesavailable);
		showing = false;
	}
}
