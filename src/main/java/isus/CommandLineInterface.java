/*
 * Runs an external launcher executable as a child process to apply an update JAR and returns the
 * launcher's exit code. The argument list carries the current Java home, the JAR's absolute path,
 * an optional timestamped log file beside the launcher and one extra argument string.
 */
package isus;

import isus.shared.Tracer;

import java.io.File;
import java.util.Vector;

public class CommandLineInterface
{
	private String launcher;
	private String updateJar;
	private boolean logging = false;
	private boolean vlog = false;
	private String arguments;

	/**
	 * Manual entry point that runs one update with fixed paths and launcher logging on, and prints
	 * any failure.
	 */
	public static void main(String[] args)
	{
		try
		{
			CommandLineInterface cmd = new CommandLineInterface("C:\\july2003\\02\\_isus\\isus.exe", "C:\\july2003\\02\\_isus\\icebrowserlitebean.jar", "");
			cmd.setLauncherLogging(true);
			cmd.runCommand();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public CommandLineInterface(String launcher, String updatejar, String args)
	{
		// The launcher path is made absolute once here, while updateJar is resolved against the
		// working directory each time runCommand uses it.
		this.launcher = new File(launcher).getAbsolutePath();
		LOG.log("launcher path=" + this.launcher);
		this.updateJar = updatejar;
		this.arguments = args;
	}
	public void setLauncherLogging(boolean value)
	{
		logging = value;
	}
	public void setVerboseLogging(boolean value)
	{
		vlog = value;
	}
	/**
	 * Throws UpdateServiceException when either file is missing or the process cannot run; a
	 * ProcessExecException is logged and rethrown with its message.
	 */
	int runCommand() throws UpdateServiceException
	{
		try
		{
			LOG.log("launcher = " + new File(launcher).getAbsolutePath());
			LOG.log("updatejar = " + new File(updateJar).getAbsolutePath());
			if (!new File(launcher).exists() || !new File(updateJar).exists())
				throw new UpdateServiceException("Either launcher or patch JAR archive does not exist. Update can not run");

			Vector vArgs = new Vector();
			vArgs.addElement("-is:javahome");
			vArgs.addElement(System.getProperty("java.home"));
			vArgs.addElement("-cp:p");
			vArgs.addElement(new File(updateJar).getAbsolutePath());
			if (logging)
			{
				vArgs.addElement("-is:log");
				// The log file is named isus followed by the current time in milliseconds, so each
				// run writes a new file in the launcher's directory.
				vArgs.addElement(new File(new File(launcher).getParent(),"isus" + Long.toString(System.currentTimeMillis()) + ".log").getAbsolutePath());
			}
			// The extra arguments go in as one element without being split; an empty string adds
			// nothing.
			if (this.arguments.length()!=0)
			{
				vArgs.addElement(arguments);
			}
			String[] cmdArgs = new String[vArgs.size()];
			vArgs.copyInto(cmdArgs);
			Tracer.trace(this, "runCommand launcher: " + launcher);
			for (int i = 0; i < cmdArgs.length; i++)
			{
				Tracer.trace(this, "runCommand argument: " + cmdArgs[i]);
			}
			ProcessExec pe = new ProcessExec(launcher, cmdArgs);
			pe.executeProcess();
			return pe.getExitCode();
		}
		catch (ProcessExecException ex)
		{
			LOG.dumpStack(ex);
			throw new UpdateServiceException(ex.getMessage());
		}
	}
}
