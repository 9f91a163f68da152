/*
 * Decides which HTTP proxy to use and installs it as JVM-wide system properties before a
 * connection is made. InitProxy takes host and port from the service properties when UseProxy
 * begins with 1, and otherwise discovers them. Discovery reads the Internet Settings registry
 * values on Windows and the default Firefox profile's prefs.js elsewhere. The fields collect the
 * result of whichever path ran, and m_useProxy alone decides whether anything is applied.
 */
package isus;

import isus.shared.Tracer;
import isus.shared.UpdateServiceProperties;
import isus.shared.WindowsHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.URLConnection;
import java.util.Base64;
import java.util.HashMap;

/***************************************************************************
 * Module     : ProxyInfo
 * Package    : isus
 *
 * Description: Proxy detection
 *
 */


public class ProxyInfo{
	String m_proxyServer = null;
	/**
	 * Port used when neither the properties nor a discovered setting supply one.
	 */
	String m_proxyPort   = "80";
	String m_proxyUserName = null;
	String m_proxyPassword = null;
	UpdateServiceProperties m_propset;
	boolean m_useProxy = false;

	public ProxyInfo(UpdateServiceProperties p){
		m_propset = p;
    }

	// initialize proxy handling
	public void InitProxy(URLConnection urlConnection){

		// indexOf("1") == 0 means the value starts with 1, so "1" and "10" both enable the
		// configured proxy; any other non-blank value falls back to discovery.
		if(m_propset.getProperty("UseProxy").trim().length() == 0){
			// value not set in service.properties -
			// lets try to discover the needed setting
			discoverProxy();
		
		} else if(m_propset.getProperty("UseProxy").trim().indexOf("1")== 0){
			// use setting as it says in service.properties
			// get settings as we got it from user
			m_useProxy = true;
			
			m_proxyServer = m_propset.getProperty("ProxyServer").trim().toLowerCase();
			if(m_proxyServer.startsWith("http://")){
				// strip this
				m_proxyServer = m_proxyServer.substring(7);
			}
			if(m_propset.getProperty("ProxyPort").trim().length() != 0){
				m_proxyPort = m_propset.getProperty("ProxyPort").trim();
			}
		} else {
			// value set in service.properties is zero -
			// lets try to discover the needed setting instead
			discoverProxy();
		}

		// Lets set the values in the java run time
		if(m_useProxy){
			// These system properties affect every later connection in the JVM, not only
			// urlConnection.
			System.setProperty("proxySet","true");
			if(m_proxyServer.length() != 0){
				// give special treatment to empty host name
				System.setProperty("http.proxyHost",m_proxyServer);
			}
			System.setProperty("http.proxyPort",m_proxyPort);

			// take care of needed user authentication
			if(m_propset.getProperty("ProxyAuthentication").trim().indexOf("1") == 0){
				// Credentials go out as a Basic Proxy-Authorization header holding base64 of
				// "user:password"; this has to run before urlConnection connects, since request
				// properties cannot be set afterwards.
				String encoding = Base64.getEncoder().encodeToString(
						(m_propset.getProperty("ProxyUserName").trim() + ":" +
						m_propset.getProperty("ProxyPassword").trim()).getBytes());
				urlConnection.setRequestProperty("Proxy-Authorization", "Basic " + encoding);
				urlConnection.setRequestProperty("Proxy-Connection", "Keep-Alive");
			}

			// take care of authentication handling for HTTP
			Authenticator.setDefault(new MyAuthenticator());
		}
	}

	// discover proxy setting
	private boolean discoverProxy(){
		String osName = System.getProperty("os.name").toLowerCase();

		if (osName.startsWith("windows")){
			/* try to get proxy from IE settings in registry */
			try {
				WindowsHelper registry = new WindowsHelper();
				// Only a ProxyEnable value of exactly 1 turns the proxy on; any other value leaves
				// m_useProxy as it was.
				if (registry.getRegistryValueLong(
					2,
					"Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings",
					"ProxyEnable") == 1L){
					m_useProxy=true;
					String prx = registry.getRegistryValueString(
						2,
						"Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings",
						"ProxyServer");
					if (prx.length() > 0){
						if(prx.startsWith("http://")){
							// strip this
							prx = prx.substring(7);
						}
						// Splits at the first colon after position 0: "proxy.local:8080" gives
						// host proxy.local and port 8080; without a colon the port stays at its
						// current value.
						if (prx.indexOf(":") > 0){
							m_proxyServer = prx.substring(0, prx.indexOf(":"));
							m_proxyPort = prx.substring(prx.indexOf(":") + 1);
						} else {
							m_proxyServer = prx;
						}
						Tracer.trace(this, "Proxy settings from IE: " + m_proxyServer + ":" + m_proxyPort);
					}
				}
				
			} catch (IOException e) {
				m_useProxy = false; // proxy is enabled but we can't detect parameter
				Tracer.traceException(e);
			}
		} else {
			// read proxy settings from FireFox
			setProxyFromFireFox(osName);
		}

		return m_useProxy;

	} // discoverProxy              

	/**
	 * Finds the default profile listed in profiles.ini and reads its prefs.js; only a
	 * network.proxy.type of 1 sets host and port and enables the proxy.
	 */
	private void setProxyFromFireFox(String OSName) {		
		File profiles = null;
		if (OSName.startsWith("mac"))
		{
			 profiles = new File(System.getProperty("user.home"), "Library/Application Support/Firefox");
		} else {
			 profiles = new File(System.getProperty("user.home"), ".mozilla/firefox");
		}	
		if (profiles.exists())
		{
			File profileFile = new File(profiles, "profiles.ini");
			if (profileFile.exists())
			{
				try {
					InputStreamReader fr = new FileReader(profileFile);
					BufferedReader is = new BufferedReader(fr);
					String line = "";
					String path = null;
					boolean isDefault = false;
					boolean isRelative = false;
					
					// A section header resets path unless the section just read had Default=1, in
					// which case the scan stops; with no default section, path ends as the last
					// section's path.
					while ((line = is.readLine()) != null) {
						line = line.trim();
						if (line.startsWith("["))
						{
							if (!isDefault)
							{
								path = "";
								isDefault = false;
								isRelative = false;
							}
							else
							{
								break;
							}
						}
						else if (line.equals("IsRelative=1"))
						{
							isRelative = true;
						}
						else if (line.startsWith("Path="))
						{
							path = line.substring(line.indexOf("=")+1);
						}
						else if (line.equals("Default=1"))
						{
							isDefault = true;
						}
					}
					is.close();
					fr.close();
					if (path.length() > 0)
					{
						File profile = new File(path);
						// A relative Path is resolved against the Firefox profiles directory;
						// otherwise it is used as given.
						if (isRelative)
						{
							profile = new File(profiles, path);
						}
					
						HashMap<String, String> prefs = readFireFoxPrefs(new File(profile, "prefs.js"));
						if (prefs.containsKey("network.proxy.type"))
						{
							String typeString = prefs.get("network.proxy.type");
							// A non-numeric type throws NumberFormatException, which neither catch
							// clause below handles.
							int type = new Integer(typeString).intValue();
							if (type == 1) 
							{
								m_proxyServer = prefs.get("network.proxy.http");
								m_proxyPort = prefs.get("network.proxy.http_port");
								Tracer.trace(this, "Proxy settings from FireFox: " + m_proxyServer + ":" + m_proxyPort);
								m_useProxy=true;
							}
						}
					}
				} catch (FileNotFoundException e) {
					Tracer.traceException(e);
				} catch (IOException e) {
					Tracer.traceException(e);
				}
			}
		}
	}
	
	/**
	 * Parses lines of the form user_pref(key, value); the key runs from '(' to the first comma and
	 * the value from that comma to the first ')'. Each is trimmed and stripped of one pair of
	 * surrounding quotes, so user_pref("network.proxy.http_port", 3128); maps
	 * network.proxy.http_port to 3128. A missing file yields an empty map.
	 */
	private HashMap<String, String> readFireFoxPrefs(File prefs){
		HashMap<String, String> tmp = new HashMap<String, String>();
		try {
			if (prefs.exists())
			{
				FileReader fr = new FileReader(prefs);
			    BufferedReader is = new BufferedReader(fr);
			    String line;
			    while ((line = is.readLine()) != null) {
			    	if (line.startsWith("user_pref("))
			    	{
			    		String key = line.substring(line.indexOf("(")+1, line.indexOf(",")).trim();
			    		if (key.startsWith("\""))
			    		{
			    			key = key.substring(1,key.length()-1);
			    		}
			    		
			    		String val = line.substring(line.indexOf(",")+1, line.indexOf(")")).trim();
			    		if (val.startsWith("\""))
			    		{
			    			val = val.substring(1,val.length()-1);
			    		}
			    		tmp.put(key, val);
			    	}
			    }
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return tmp;
	}
	
}
