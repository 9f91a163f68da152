/*
 * Loads a callout class from a JAR file or a raw class file through a private class loader,
 * creates an instance of it as ICalloutEvents, and forwards update events to it together with the
 * message given to setMessage. The class name comes from the implementor property of
 * META-INF/Callouts.properties inside the archive. loadCalloutClass must succeed before any event
 * method is called, because those methods use the listener without checking it.
 */
package isus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class CalloutHolder implements IUpdateEvents
{
	/**
	 * Set only by a successful loadCalloutClass; every forwarding method dereferences it.
	 */
	private ICalloutEvents m_listener;
	/**
	 * Passed unchanged to each callout event; it stays null until setMessage is called.
	 */
	private IMessageProperties m_msg;

	public CalloutHolder()
	{
	}
	/**
	 * Returns true only when a class was found, defined and instantiated. Each call uses a new
	 * loader, so loading the same path again defines a separate class.
	 */
	public boolean loadCalloutClass(String path)
	{
		String className = getClassName(path);
		RuleClassLoader rcl = new RuleClassLoader(this);
		try
		{
			Class rc = rcl.loadClass(new File(path), className);
			if (rc == null) return false;
			// Needs a public no-argument constructor; a class that does not implement
			// ICalloutEvents fails this cast, and the exception is caught below, giving false.
			m_listener = (ICalloutEvents) rc.getConstructor().newInstance();
			if (m_listener == null) return false;
			return true;
		}
		catch (Exception ex)
		{
			logException(ex);
			return false;
		}
	}
	public void setMessage(Message m)
	{
		m_msg = m;
	}

	/**
	 * Install events report false and the download and message events report true, whatever the
	 * callout does; progress and error events are answered without calling the callout.
	 */
	public boolean OnInstallStart()
	{
		m_listener.OnInstallStart(m_msg);
		return false;
	}

	public boolean OnInstallEnd(int hres)
	{
		m_listener.OnInstallEnd(m_msg, hres);
		return false;
	}

	public boolean OnDownloadBegin()
	{
		m_listener.OnDownloadBegin(m_msg);
		return true;
	}
	public boolean OnDownloadComplete()	{
		m_listener.OnDownloadComplete(m_msg);
		return true;
	}

	public boolean OnDownloadProgress(int p_nIndex, int p_nTotal, int p_nBytesPerSec) {
		return true;
	}
	public boolean OnDownloadError(String p_sDetailedErrorMessage) {
		return true;
	}

	public boolean OnMessagePending()
	{
		m_listener.OnMessagePending(m_msg);
		return true;
	}
	/**
	 * Returns the implementor property, or null when the archive has no properties entry, lacks
	 * the property or cannot be opened as a JAR.
	 */
	private String getClassName(String path)
	{
		File cf = new File(path);
		String resclass = null;
		try
		{
			JarFile jarFile = new JarFile(cf);
			ZipEntry ze = jarFile.getEntry("META-INF/Callouts.properties");
			if (ze != null)
			{
				InputStream is = jarFile.getInputStream(ze);
				Properties p = new Properties();
				p.load(is);
				resclass = p.getProperty("implementor");
			}
			else
			{
				Enumeration e = jarFile.entries();

				while (e.hasMoreElements())
				{
					ze = (ZipEntry) e.nextElement();

					String name = ze.getName();
				}
			}
			jarFile.close();
			return resclass;

		}
		catch (Exception ex)
		{
			return null;
		}

	}
	/**
	 * Because findClass is overridden, classes that the loaded callout refers to are first looked
	 * up through the parent loader and then searched for in the same JAR.
	 */
	private static class RuleClassLoader extends ClassLoader
	{
		private final CalloutHolder holder;
		private RuleClassLoader(CalloutHolder holder) {
			this.holder = holder;
		}
		private byte[] getBytes(String filename) throws IOException
		{
			File file = new File(filename);
			long len = file.length();
			byte raw[] = new byte[(int) len];
			FileInputStream fin = new FileInputStream(file);
			// The whole file is read with a single read call, which must fill the array exactly;
			// otherwise the load fails with IOException.
			int r = fin.read(raw);
			fin.close();
			if (r != len)
				throw new IOException("Can't read");
			return raw;
		}
		private File m_fJarFile;
		public Class loadClass(File jar, String className) throws ClassNotFoundException
		{
			try
			{
				Class c;
				// A path ending in .jar is searched for the named entry, and any other path is
				// taken as one class file whose bytes are defined under className. m_fJarFile
				// stays set afterwards, so later lookups of referenced classes search the same
				// archive.
				if (jar.toString().endsWith(".jar"))
				{
					m_fJarFile = jar;
					c = findClass(className);
				}
				else
				{
					byte theBytes[] = getBytes(jar.getAbsolutePath());
					c = defineClass(className, theBytes, 0, theBytes.length);
				}

				resolveClass(c);
				return c;
			}
			catch (IOException ex)
			{
				holder.logException(ex);
				return null;
			}
		}
		public Class findClass(String sClassName) throws ClassNotFoundException
		{
			// Only the remembered JAR is searched. Without one, or when the entry is missing or
			// unreadable, ClassNotFoundException is thrown. A name such as a.b.C maps to the entry
			// a/b/C.class.
			if (m_fJarFile != null && m_fJarFile.isFile())
			{
				byte classBytes[] = null;
				boolean bFound = false;
				try
				{
					JarFile jarFile = new JarFile(m_fJarFile);
					String sStringToFind = sClassName.replace('.', '/') + ".class";

					for (Enumeration e = jarFile.entries(); e.hasMoreElements();)
					{
						ZipEntry ze = (ZipEntry) e.nextElement();
						if (sStringToFind.equals(ze.getName()))
						{
							InputStream is = jarFile.getInputStream(ze);
							int classLen = (int) ze.getSize();
							classBytes = new byte[classLen];
							int toRead = classLen;
							int offset = 0;
							// read may return fewer bytes than requested, so this loops until the
							// entry's recorded size has been copied.
							while (toRead > 0)
							{
								int n = is.read(classBytes, offset, toRead);
								toRead -= n;
								offset += n;
							}
							bFound = true;
							break;
						}
					}
					jarFile.close();
				}
				catch (IOException e)
				{
					holder.logException(e);
					bFound = false;
				}

				if (bFound)
					return defineClass(sClassName, classBytes, 0, classBytes.length);
			}
			throw new ClassNotFoundException();
		}
	}

	private void logException(Exception ex)
	{

	}
}
