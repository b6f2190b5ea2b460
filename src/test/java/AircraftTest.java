/*
 * Tests the catalogue's order and lookup, download, detection at start-up, branch switching,
 * update detection and merging, and disable and enable. Aircraft's records, counts and
 * Main.acfolderpath are static and shared by every test, and GUI.outputarea is read to check the
 * messages each action leaves. The repositories are built once before all tests, while each test's
 * folder and records are reset before it runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// Runs Aircraft's jobs for real with git, against the stand-in of stubs/ made under target/github
// (the pom points git there); each test gets a fresh aircraft folder and a fresh load of the records.
public class AircraftTest
{

	/**
	 * Numbers the folders, so the first test uses target/aircraft/1 and no test sees another's
	 * clones.
	 */
	static int run = 0;

	@BeforeClass
	public static void standIn() throws Exception
	{
		// Removes folders from earlier runs so the repositories are built from scratch.
		sh("rm", "-rf", "target/github", "target/aircraft");
		sh("bash", "stubs/github.sh", "target/github");
	}

	@Before
	public void freshFolder() throws Exception
	{
		Main.acfolderpath = "target/aircraft/" + (++run);
		new File(Main.acfolderpath).mkdirs();
		Aircraft.updaterecords();
	}

	static String sh(String... command) throws Exception
	{
		// Stderr is merged in, and the output is read to its end before waiting, so the process
		// never blocks on a full pipe; trimming drops the trailing newline so the result compares
		// directly.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(process.getInputStream().readAllBytes()).trim();
		process.waitFor();
		return out;
	}

	static String checkedOut(String name) throws Exception
	{
		// Prints the name of the checked-out branch, such as "dev".
		return sh("git", "-C", Main.acfolderpath + "/" + name, "rev-parse", "--abbrev-ref", "HEAD");
	}

	static Aircraft download(String name)
	{
		Aircraft a = Aircraft.getAircraftByName(name);
		// Fails the test at the download rather than at a later, less clear assertion.
		assertTrue(a.downloadAircraft());
		return a;
	}

	@Test
	public void catalogueIsSortedWithoutRegardToCase()
	{
		ArrayList<String> names = new ArrayList<String>();
		for(Aircraft a : Aircraft.aircraftrecords)
		{
			names.add(a.name);
		}
		// The order ignores case: "b1900d" falls between "ATR72" and "Concorde", where a
		// case-sensitive order would put every lowercase name last.
		assertEquals("[747-400, 777, A380, ATR72, b1900d, Concorde, CRJ200, dhc2, extra500, f-14b, SpaceShuttle, Spitfire]", names.toString());
		assertEquals(12, Aircraft.totalaircraft);
		assertEquals("https://github.com/FGMEMBERS/777.git", Aircraft.getAircraftByName("777").giturl);
		assertNull(Aircraft.getAircraftByName("c172p"));
	}

	@Test
	public void downloadClonesWithItsVersions() throws Exception
	{
		Aircraft a = download("777");
		assertTrue(new File(Main.acfolderpath + "/777/README").exists());
		assertEquals("[dev, master]", a.branches.toString());
		// Index 1 of [dev, master] is master, the branch a fresh clone is on.
		assertEquals(1, a.currentbranch);
		assertTrue(a.cloned && a.enabled);
		assertEquals(1, Aircraft.totalinstalled);
		assertEquals("777 has been downloaded. 2 version(s) available.", GUI.outputarea.getText());

		File own = new File(Main.acfolderpath + "/A380"); // a folder of that name that isn't a clone
		assertTrue(own.mkdir() && new File(own, "A380-set.xml").createNewFile());
		Aircraft b = Aircraft.getAircraftByName("A380");
		// An existing folder of the same name that is not a clone makes the download fail, leaving
		// the flags and the installed count unchanged.
		assertFalse(b.downloadAircraft());
		assertFalse(b.cloned || b.enabled);
		assertEquals(1, Aircraft.totalinstalled);
		assertEquals("There was an error downloading the aircraft.", GUI.outputarea.getText());
	}

	@Test
	public void startUpFindsEnabledAndDisabledAircraft() throws Exception
	{
		download("A380");
		// Disabled before the records are reloaded, so the start-up checks must find it in the
		// disabled location.
		download("ATR72").disableAircraft();
		Aircraft.updaterecords();
		Aircraft.checkAllInstalled();
		Aircraft.checkForDeactivated();
		Aircraft enabled = Aircraft.getAircraftByName("A380"), disabled = Aircraft.getAircraftByName("ATR72");
		assertTrue(enabled.cloned && enabled.enabled);
		assertTrue(disabled.cloned && !disabled.enabled);
		assertFalse(Aircraft.getAircraftByName("dhc2").cloned);
		assertEquals(2, Aircraft.totalinstalled);
	}

	@Test
	public void switchBranchChecksOutTheVersion() throws Exception
	{
		Aircraft a = download("CRJ200");
		assertTrue(a.switchBranch("dev"));
		assertEquals(0, a.currentbranch);
		assertEquals("dev", checkedOut("CRJ200"));
	}

	@Test
	public void updatesAreFoundOnceAndMerged() throws Exception
	{
		Aircraft a = download("b1900d"), b = download("dhc2");
		// The pushes come after this check, so they appear as new commits against those local
		// branches.
		Aircraft.checkInstalledForUpdates(); // makes a local branch of each version
		sh("bash", "stubs/github.sh", "target/github", "push", "b1900d", "master");
		sh("bash", "stubs/github.sh", "target/github", "push", "b1900d", "dev");
		sh("bash", "stubs/github.sh", "target/github", "push", "dhc2", "dev");
		Aircraft.checkInstalledForUpdates();
		// A second check does not count twice: the total is 3 (both of b1900d's branches and
		// dhc2's dev), not 6.
		Aircraft.checkInstalledForUpdates();
		assertEquals("[dev, master] [true, true]", a.branches + " " + a.branchupdate);
		assertEquals("[true, false]", b.branchupdate.toString());
		assertEquals(3, Aircraft.totalupdatesavailable);

		a.switchBranch("dev");
		// Updating merges both of b1900d's branches, so the total falls from 3 to 1, and the
		// checkout stays on dev.
		a.updateAircraft();
		assertEquals("[false, false]", a.branchupdate.toString());
		assertFalse(a.updateavailable);
		assertEquals("dev", checkedOut("b1900d"));
		assertEquals(1, Aircraft.totalupdatesavailable);
		assertEquals("b1900d has been updated.", GUI.outputarea.getText());

		// Clears dhc2's remaining update, and the check afterwards finds nothing new.
		Aircraft.updateAll();
		assertFalse(b.updateavailable);
		assertEquals(0, Aircraft.totalupdatesavailable);
		Aircraft.checkInstalledForUpdates();
		assertEquals("[false, false] [false, false]", a.branchupdate + " " + b.branchupdate);

		// a local change to README, which upstream changes too, stops both the switch and the merge
		sh("bash", "-c", "echo local >> " + Main.acfolderpath + "/b1900d/README");
		assertFalse(a.switchBranch("master"));
		// The refused switch leaves the current branch at index 0, dev.
		assertEquals(0, a.currentbranch);
		sh("bash", "stubs/github.sh", "target/github", "push", "b1900d", "dev");
		Aircraft.checkInstalledForUpdates();
		a.updateAircraft();
		// The failed merge keeps dev's update flag set and reports a partial update.
		assertEquals("[true, false]", a.branchupdate.toString());
		assertTrue(a.updateavailable);
		assertEquals("b1900d could not be fully updated.", GUI.outputarea.getText());
	}

	@Test
	public void disableAndEnableMoveTheFolder() throws Exception
	{
		Aircraft a = download("extra500");
		assertTrue(a.disableAircraft());
		assertTrue(new File(Main.acfolderpath + "/FGWingsDisabled/FGMEMBERS-extra500/README").exists());
		assertFalse(a.enabled || new File(Main.acfolderpath + "/extra500").exists());
		// Disabling moves the clone out of the top level, so a second disable has nothing to move
		// and returns false.
		assertFalse(a.disableAircraft());

		File taken = new File(Main.acfolderpath + "/extra500");
		// A plain file with the aircraft's name blocks enabling; once it is deleted, the move back
		// succeeds.
		assertTrue(taken.createNewFile());
		assertFalse(a.enableAircraft());
		assertEquals("An aircraft of the same name already exists in the aircraft folder.", GUI.outputarea.getText());
		taken.delete();
		assertTrue(a.enableAircraft());
		assertTrue(a.enabled && new File(Main.acfolderpath + "/extra500/README").exists());
	}
}
