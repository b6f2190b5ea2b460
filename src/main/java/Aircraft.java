/*
 * Keeps a static, name-sorted list of aircraft, one per git URL read from a text file, and runs
 * the git command-line tool inside each aircraft's folder under Main.acfolderpath.
 * initializerecords must run first, because every lookup, install scan and update pass walks
 * aircraftrecords. checkAllInstalled and checkForDeactivated mark records as cloned and enabled or
 * disabled by matching each folder's origin URL. checkInstalledForUpdates fetches and compares
 * every branch, and updateAll merges flagged branches. Each aircraft's branches list, its parallel
 * branchupdate flags and the currentbranch index are shared by discovery, checking, switching and
 * merging, so they must stay aligned by index.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Scanner;

public class Aircraft implements Comparable<Aircraft>
{

	/**
	 * Shared by every static method, and sorted alphabetically by compareTo once loading finishes.
	 */
	public static ArrayList<Aircraft> aircraftrecords = new ArrayList<Aircraft>();
	/**
	 * Incremented by downloadAircraft and by both folder scans, and reset only by updaterecords.
	 */
	public static int totalinstalled=0;
	/**
	 * Computed when the class loads, while the list is still empty, so it reads 0 until
	 * initializerecords reassigns it.
	 */
	public static int totalaircraft = aircraftrecords.size();
	/**
	 * Counts branches, not commits: checkACForUpdates adds one per differing branch, and a
	 * successful merge in updateBranch subtracts one.
	 */
	public static int totalupdatesavailable = 0;
	
	public String giturl;
	public String name;
	public ArrayList<String> branches = new ArrayList<String>();
	/**
	 * Parallel to branches: index i is true when branches.get(i) differs from its origin
	 * counterpart.
	 */
	public ArrayList<Boolean> branchupdate = new ArrayList<Boolean>();
	public int currentbranch = -1; //when this gets set don't forget to update arraylist<Boolean> branchupdates so they match up!
	/**
	 * Set by checkACForUpdates when any branch differs, and cleared by updateBranch only once no
	 * flag in branchupdate remains true.
	 */
	public boolean updateavailable;
	public boolean cloned;
	public boolean enabled;
	

	public Aircraft(String gitlink)
	{
		giturl = gitlink;
		// Takes the text after the last slash and drops the last four characters, e.g.
		// "a/b/Foo.git" gives "Foo"; a string shorter than four characters throws.
		name = giturl.substring(giturl.lastIndexOf("/")+1,giturl.length()-4);
		cloned = false;
		enabled = false;
		updateavailable = false;	
	}


	public static void initializerecords() throws Exception
	{
		System.out.println("Initialiazing Records...");
		// Each line of the file is one git URL, and a line too short for the constructor throws,
		// aborting the load.
		try (BufferedReader br = new BufferedReader(new FileReader("src/fgmembers.txt"))) {
			String line;
			while ((line = br.readLine()) != null) 
			{
				aircraftrecords.add(new Aircraft(line)); 
			}
		}
		// Sorting uses the case-insensitive compareTo, so "alpha" comes before "Beta".
		Collections.sort(aircraftrecords);
		totalaircraft = aircraftrecords.size();
		
	}
	
	public static void updaterecords() throws Exception
	{
		System.out.println("Updating Records...");
		// Rebuilt records start uncloned and disabled, and the install counter restarts at zero,
		// until the folder scans run again.
		aircraftrecords.clear();
		totalinstalled = 0;
		initializerecords();
	}


	@Override
	public int compareTo(Aircraft other) 
	{
		return name.toLowerCase().compareTo(other.name.toLowerCase());
	}
	
	/**
	 * Exact, case-sensitive match on name; returns the first match, or null when none matches.
	 */
	public static Aircraft getAircraftByName(String n)
	{
		Aircraft thisplane;
		for(Iterator<Aircraft> it = aircraftrecords.iterator(); it.hasNext();)
		{
			thisplane = it.next();
			if(thisplane.name.equals(n))
			{
				return thisplane;
			}
			
		}
		return null;
	}
	
	public boolean downloadAircraft()
	{
		Runtime rt = Runtime.getRuntime();
		Process proc;
		try 
		{
			// The array form passes the URL and target path as separate arguments, so spaces in
			// the path are not split.
			proc = rt.exec(new String[] {"git", "clone", "--progress", giturl, Main.acfolderpath +"/"+name});
	
	        BufferedReader stdError = new BufferedReader(new 
	        	     InputStreamReader(proc.getErrorStream()));
	
	        String s = null;
	        
	        System.out.println("Here is the standard error of the command (if any):\n");
	        // git clone --progress writes its progress to stderr, and the loop reads it to the end
	        // before waitFor so the child is not left blocked on a full pipe.
	        while ((s = stdError.readLine()) != null) 
	        {
	            System.out.println(s);
	        }
			if(proc.waitFor() != 0)
			{
				throw new IOException("git clone exited with " + proc.exitValue());
			}
			// Fills branches and currentbranch from the new clone; the loop below then adds one
			// false flag per branch so branchupdate lines up with branches.
			discoverBranches();

			for (String b : branches) 
			{
			    branchupdate.add(false);
			}

			enabled = true;
			cloned = true;
			totalinstalled++;
			

			GUI.outputarea.setText(name+ " has been downloaded. " + branches.size() + " version(s) available.");
			return true;
		}
		catch (IOException | InterruptedException e)
		{
			e.printStackTrace();
			GUI.outputarea.setText("There was an error downloading the aircraft.");
			return false;
		}
		
		
	}
	
	public void discoverBranches()
	{

		ProcessBuilder builder;
		try 
		{
			builder = new ProcessBuilder(
				    "git", "branch", "-a");
			builder.directory(new File(Main.acfolderpath+"/"+name).getAbsoluteFile());
			builder.redirectErrorStream(true);
			Process process;

			process = builder.start();

			Scanner s = new Scanner(process.getInputStream());

			StringBuilder text = new StringBuilder();
			String cbranch = "";
			branches.clear();
			while (s.hasNextLine()) {
				String temp = s.nextLine();
				text.append(temp);
				// git branch -a marks the checked-out branch with "* ", so "* master" yields
				// "master".
				if(temp.indexOf("* ")!=-1)
				{
					cbranch = temp.substring(2);
				}
				else if(temp.indexOf("remotes/origin")!=-1 && temp.indexOf("remotes/origin/HEAD")==-1)
				{
					// strip the leading "  remotes/origin/" prefix
					branches.add(temp.substring(17));
					
				}
				text.append("\n");
			}
			// If no remote branch name equals the checked-out one, currentbranch keeps its
			// previous value, which is -1 for a fresh record.
			for(int i = 0; i < branches.size(); i++)
			{
				if(branches.get(i).equals(cbranch))
				{currentbranch =i;}
			}
			s.close();
			process.waitFor(); 
			cloned = true;
			System.out.println(text);
			System.out.println("branches: "+branches);
			System.out.println("current branch "+ currentbranch);
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public boolean switchBranch(String name)
	{
		ProcessBuilder builder;
		try 
		{
			builder = new ProcessBuilder(
				    "git", "checkout", name);
			builder.directory(new File(Main.acfolderpath+"/"+this.name).getAbsoluteFile());
			builder.redirectErrorStream(true);
			Process process;

			process = builder.start();

			Scanner s = new Scanner(process.getInputStream());

			StringBuilder text = new StringBuilder();
			while (s.hasNextLine()) {
				text.append(s.nextLine());
				text.append("\n");
			}

			s.close();
			// Exit code 0 means the checkout worked; only then is currentbranch moved, and indexOf
			// gives -1 for a name that is not in branches.
			boolean switched = process.waitFor() == 0;
			if(switched)
			{
				currentbranch = branches.indexOf(name);
			}
			System.out.println(text);
			return switched;
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
	
	public void updateBranches()
	{
		// Remembers the branch in use, checks out and merges each flagged branch in turn, then
		// checks the remembered branch out again; currentbranch must already be a valid index.
		String inuse = branches.get(currentbranch);
		for(int i = 0; i < branches.size(); i++)
		{
			if(branchupdate.get(i))
			{
				switchBranch(branches.get(i));
				// updateBranch merges only when this branch is the current one, so a failed
				// checkout above leaves the branch unmerged and still flagged.
				updateBranch(branches.get(i));
			}
		}
		switchBranch(inuse);
	}
	
	public void updateAircraft()
	{
		updateBranches();
		// updateavailable still being true means at least one flagged branch was not merged.
		GUI.outputarea.setText(name+ (updateavailable ? " could not be fully updated." : " has been updated."));
	}

	
	public static void checkAllInstalled()
	{
		System.out.println("Looking for Installed Aircraft...");
		String directory = Main.acfolderpath;
		File file = new File(directory);
		String[] directories = file.list(new FilenameFilter() {
		@Override
		  public boolean accept(File current, String name) 
		{
			return new File(current, name).isDirectory();
		}
		});
		
		for(int i=0; i < directories.length; i++)
		{
			// checkIfGit yields the folder's origin URL, which must equal a record's giturl
			// character for character to count as installed.
			String temp = checkIfGit(directory+"/"+directories[i]);
			if(temp!=null)
			{
				for(int j=0; j <aircraftrecords.size(); j++)
				{
					if(aircraftrecords.get(j).giturl.equals(temp))
					{
						aircraftrecords.get(j).cloned=true;
						aircraftrecords.get(j).enabled=true;
						System.out.println("Intalled plane found in "+directory+"/"+directories[i]);
						totalinstalled++;
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Returns remote.origin.url only when rev-parse prints exactly "true"; otherwise, or on any
	 * exception, returns null.
	 */
	public static String checkIfGit(String folderpath)
	{
		ProcessBuilder builder;
		try 
		{
			builder = new ProcessBuilder(
				    "git", "rev-parse", "--is-inside-work-tree");
			builder.directory(new File(folderpath).getAbsoluteFile());
			builder.redirectErrorStream(true);
			Process process;
	
			
				process = builder.start();
	
				Scanner s = new Scanner(process.getInputStream());
				
				StringBuilder text = new StringBuilder();
				while (s.hasNextLine()) {
					text.append(s.nextLine());
					 
				}
				
				s.close();
				process.waitFor();
				
				// Output lines are joined without separators, and outside a work tree git's error
				// text reaches this stream, so the comparison fails.
				if(text.toString().equals("true"))
				{
					try 
					{
						ProcessBuilder builder2 = new ProcessBuilder(
							    "git", "config", "--get", "remote.origin.url");
						builder2.directory(new File(folderpath).getAbsoluteFile());
						builder2.redirectErrorStream(true);
						Process process2;
				
						
						process2 = builder2.start();
			
						Scanner s2 = new Scanner(process2.getInputStream());
						
						StringBuilder text2 = new StringBuilder();
						while (s2.hasNextLine()) 
						{
							text2.append(s2.nextLine());
						}
						s2.close();
						process2.waitFor();
						
						// A repository with no origin configured prints nothing, so this returns
						// an empty string rather than null.
						return text2.toString();
					} 
					catch (Exception e)
					{
					e.printStackTrace();
					return null;
					}
				}
				
				return null;
				
		} 
		catch (Exception e)
		{
		e.printStackTrace();
		return null;
		}
		
			
	}
	
	public static void checkInstalledForUpdates()
	{
		System.out.println("Checking Installed Planes For Updates...");
		// Reset before the pass, so the total reflects only this round of checks.
		totalupdatesavailable = 0;
		for(int i =0; i < aircraftrecords.size(); i++)
		{
			aircraftrecords.get(i).checkACForUpdates();
		}
	}
	
	public void checkACForUpdates()
	{
		// Only enabled clones are checked, because disabled ones live under FGWingsDisabled and
		// the paths below point at the main folder.
		if(cloned && enabled)
		{
			System.out.print(name + " is installed, checking for updates... ");
			GUI.outputarea.setText(name + " is installed, checking for updates... ");
			discoverBranches();
			// Emptied here and then refilled with one flag per branch in the loop below, keeping
			// indices aligned with branches.
			branchupdate.clear();
			System.out.println("Aircraft has "+branches.size()+ " branches...");
	
			ProcessBuilder builder4; // fetch from origin
	
			
			try 
			{
				builder4 = new ProcessBuilder(
					    "git", "fetch");
				builder4.directory(new File(Main.acfolderpath+"/"+name).getAbsoluteFile());
				builder4.redirectErrorStream(true);
				Process process4;
				
					 process4 = builder4.start();
					 process4.waitFor();	 
			} 
			catch (Exception e)
			{
			e.printStackTrace();
			}
			
			for(int j=0; j<branches.size(); j++)
			{	
				ProcessBuilder builder;
				try 
				{
					builder = new ProcessBuilder(
						    "git", "checkout", branches.get(j)); // checkout next branch
					builder.directory(new File(Main.acfolderpath+"/"+name).getAbsoluteFile());
					builder.redirectErrorStream(true);
					Process process;
					
		
					process = builder.start();
		
					Scanner s = new Scanner(process.getInputStream());
					
					StringBuilder text = new StringBuilder();
					while (s.hasNextLine()) 
					{
						text.append(s.nextLine());
						text.append("\n");
					}
	
					s.close();
					process.waitFor();
					
						
					System.out.print(text.toString());
				} 
				catch (Exception e)
				{
					e.printStackTrace();
				}
				
				try 
				{
					ProcessBuilder builder2 = new ProcessBuilder(
				    "git", "log",branches.get(j)+"...origin/"+branches.get(j),"--oneline"); // get log differences between local and origin
					builder2.directory(new File(Main.acfolderpath+"/"+name).getAbsoluteFile());
					builder2.redirectErrorStream(true);
					Process process2;
					
					
		
					process2 = builder2.start();
		
					Scanner s2 = new Scanner(process2.getInputStream());
					
					StringBuilder text2 = new StringBuilder();
					while (s2.hasNextLine()) 
					{
						text2.append(s2.nextLine());
						text2.append("\n");
					}
					
					s2.close();
					process2.waitFor();
					
					System.out.print(text2.toString());
					System.out.println(text2);
					
					if(text2.toString().length()==0)
					{
						System.out.println("length is 0");
						branchupdate.add(false); // check this when merging if 0 for all branches set aircraft update available to false
						
					}
					else
					{
						System.out.println("length is not ");
						updateavailable = true;
						branchupdate.add(true);
						totalupdatesavailable++;
					}
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}	
				
			}
			
			// Restores the branch that was checked out before the loop visited every branch.
			switchBranch(branches.get(currentbranch));
		}
	}
	
	public boolean disableAircraft()
	{
		File f = new File(Main.acfolderpath+"/FGWingsDisabled");
		// mkdirs returns false when the folder already exists, so the failure message also prints
		// on every call after the first.
		boolean success = f.mkdirs();
		
		if (!success) 
		{
		      System.out.println("tried to make directory but failed");
		}
		
		System.out.println("Disabling "+name);
		if(enabled)
		{
			System.out.println("Plane is enabled, disabling now.");
			try 
			{
				File plane = new File(Main.acfolderpath+"/"+name);  
				System.out.println(Main.acfolderpath+"/"+name);
				System.out.println(plane);
				// The folder name is the URL with its first 19 and last four characters dropped
				// and slashes turned into hyphens, e.g. a remainder "org/Foo" becomes "org-Foo",
				// so same-named aircraft from different owners get different folders.
				String newName = giturl.substring(19, giturl.length() - 4).replaceAll("/", "-");
				boolean result = plane.renameTo(new File(Main.acfolderpath+"/FGWingsDisabled/"+newName));

				if(result)   
				{  
					System.out.println("File is moved successful!");    
					GUI.outputarea.setText(name+ " disabled successfully.");
					enabled = false;
					return true;
				}  
				else  
				{  
				     System.out.println("File is failed to move!"); 
					GUI.outputarea.setText("Failed to disable "+name);
				     return false;
				} 
			} 
			catch (Exception e) 
			{
				GUI.outputarea.setText("Error while disabling"+name);
				e.printStackTrace();
				return false;
			}  
		}
			else
			{
				System.out.println("Plane is already disabled");
				return false;
			}
		
	}

	/**
	 * Same scan as checkAllInstalled, but over the disabled folder, so matching records are marked
	 * cloned but not enabled.
	 */
	public static void checkForDeactivated()
	{
		File f = new File(Main.acfolderpath+"/FGWingsDisabled");
		if(f.exists() && f.isDirectory())
		{
			System.out.println("Looking for Disabled Aircraft...");
			String directory = Main.acfolderpath+"/FGWingsDisabled";
			File file = new File(directory);
			String[] directories = file.list(new FilenameFilter() {
			@Override
			  public boolean accept(File current, String name) 
			{
				return new File(current, name).isDirectory();
			}
			});
			
			for(int i=0; i < directories.length; i++)
			{
					
				String temp = checkIfGit(directory+"/"+directories[i]);
				if(temp!=null)
				{
					for(int j=0; j <aircraftrecords.size(); j++)
					{
						if(aircraftrecords.get(j).giturl.equals(temp))
						{
							aircraftrecords.get(j).cloned=true;
							aircraftrecords.get(j).enabled=false;
							System.out.println("Intalled plane found in "+directory+"/"+directories[i]);
							totalinstalled++;
							break;
						}
					}
				}
				
			}
		}
		else
		{
			return;
		}
	}
	
	/**
	 * Returns true only when a plain file sits at the target path; an existing folder of that name
	 * gives false.
	 */
	public boolean isACnameTaken()
	{
		File f = new File(Main.acfolderpath+"/"+name);
		if(f.exists() && !f.isDirectory())
		{
			return true;
		}
		else
		{
			return false;
		}
		
	}
	
	public boolean enableAircraft()
	{
		System.out.println("Enabling aircraft...");
		if(isACnameTaken())
		{
			System.out.println("Name is already taken, aborted.");
			GUI.outputarea.setText("An aircraft of the same name already exists in the aircraft folder.");
			return false;
		}
		else
		{
			System.out.println("Name is not taken, continuing...");
			//enable
			try 
			{
				// Must build exactly the folder name that disableAircraft used, or the rename
				// finds nothing to move.
				File plane = new File(Main.acfolderpath+"/FGWingsDisabled/"+ giturl.substring(19, giturl.length() - 4).replaceAll("/", "-"));  
				
				boolean result = plane.renameTo(new File(Main.acfolderpath+"/"+name));

				if(result)   
				{  
					System.out.println("File is moved successful!");    
					GUI.outputarea.setText(name+ " enabled.");
					enabled = true;
					return true;
				}  
				else  
				{  
					GUI.outputarea.setText("Failed to enable "+ name);
				     System.out.println("File is failed to move!"); 
				     return false;
				}	
			} 
			catch (Exception e) 
			{
				GUI.outputarea.setText("Error enabling aircraft.");
				e.printStackTrace();		
				return false;
			}
		}
	}
	
	/**
	 * Only records flagged by the last update check are touched.
	 */
	public static void updateAll()
	{
		for(Aircraft a : aircraftrecords)
		{
			if(a.updateavailable)
			{
				a.updateAircraft();
			}
		}
	}
	
	public void updateBranch(String n)
	{
		// Merges only when n is the branch currently checked out; for any other name the method
		// does nothing.
		if(branches.get(currentbranch).equals(n))
		{
			try 
			{
				ProcessBuilder builder = new ProcessBuilder(
					    "git", "merge", "origin/"+n);
				builder.directory(new File(Main.acfolderpath+"/"+name).getAbsoluteFile()); 
				builder.redirectErrorStream(true);
				Process process;
	
				
					process = builder.start();
	
					Scanner s = new Scanner(process.getInputStream());
					
					StringBuilder text = new StringBuilder();
					while (s.hasNextLine()) 
					{
						text.append(s.nextLine());
						text.append("\n");
					}
					
					s.close();
					boolean merged = process.waitFor() == 0;
					
					System.out.print(text.toString());
					
					int count=0;
					for(int i =0 ; i < branches.size(); i++)
					{
						if(merged && branches.get(i).equals(n))
						{
							// ArrayList.set returns the old value, so the counter drops only when
							// the flag was actually true, and merging the same branch twice
							// subtracts once.
							if(branchupdate.set(i, false))
							{
								totalupdatesavailable--;
							}
						}

						if(branchupdate.get(i))
						{
							count++;
						}
					}
					
					// A failed merge leaves its flag true, so count stays above zero and
					// updateAircraft then reports an incomplete update.
					if(count==0)
					{
						updateavailable = false;
					}
					
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	}
	
	
	
}
