/*
 * Takes the aircraft folder from the first argument or, without one, from a directory chooser, and
 * stops with a message if the chooser is cancelled. It then loads the records and checks
 * installed, disabled and updatable aircraft before the window opens.
 */
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

public class Main
{

	/**
	 * Read by Aircraft and set directly by the tests.
	 */
	public static String acfolderpath;

	public static void main(String[] args) throws Exception
	{
		if(args.length > 0)
		{
			acfolderpath = args[0];
		}
		else
		{
			JFileChooser chooser = new JFileChooser();
			chooser.setDialogTitle("Choose your FlightGear aircraft folder");
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			if(chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION)
			{
				System.out.println("No aircraft folder chosen.");
				return;
			}
			acfolderpath = chooser.getSelectedFile().getPath();
		}
		Aircraft.initializerecords();
		Aircraft.checkAllInstalled();
		Aircraft.checkForDeactivated();
		Aircraft.checkInstalledForUpdates();
		// Runs open on the event thread, after all the checks have finished.
		SwingUtilities.invokeLater(GUI::open);
	}
}
