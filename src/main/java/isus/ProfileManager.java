/*
 * Stores per-product profile groups as key/value pairs in an XML file under the home directory,
 * and turns them into a request string for upload. The file is loaded only if it already exists;
 * otherwise the first call that needs it creates a minimal root. Each mutating method edits the
 * DOM held by the wrapper, saves it, then stamps LastUpdate through resetProfileDate.
 * isUploadRequired compares that stamp with LastUpload, and synchProfiles hands this manager to
 * the send-profiles RPC.
 */
package isus;

import isus.rpc.RPCSendProfiles;
import isus.shared.Tracer;
import isus.shared.UpdateServiceProperties;
import isus.shared.Util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ProfileManager {
	
	private File file;
	/**
	 * Null until a profile file exists on disk; most public entry points check it, but
	 * getProfileCount and resetProfileDate assume it is set.
	 */
	private XMLWrapper xml;
	private String m_productCode;
	private String m_pfFile;

	public ProfileManager(String productCode) {
		m_productCode = productCode;
		
		// Home directory plus the converted product code and a .pf suffix, so each product code
		// gets its own file.
		m_pfFile = Util.getHome() + System.getProperty("file.separator") + Util.convert2UID(m_productCode) + ".pf";
		file = new File(m_pfFile);
		if (file.exists()) {
			xml = new XMLWrapper(file, "profiles", true);
		} else {
			xml = null;
		}
	}

	public ProfileList enumProfile() {
		ProfileList tmp = new ProfileList();

		// With no file yet, one is created for later calls and an empty list is returned, since a
		// new file holds no profiles.
		if (xml == null) {
			createFile();
			return tmp;
		}

		Element docroot = xml.getRootElement();

		Element profile = null;
		for (int i = 0; i < this.getProfileCount(); i++) {
			profile = xml.getNthElementByTagName(docroot, i, "profile");
			String strGroupName = profile.getAttribute("id");

			Element data = null;
			for (int j = 0; j < this.getProfileDataCount(profile); j++) {
				data = xml.getNthElementByTagName(profile, j, "data");
				tmp.add(new Profile(strGroupName, data.getAttribute("id"), data.getAttribute("value")));
			}
		}
		
		return tmp;
	}

	public void profileSetValue(String group, String key, String value) {
		if (xml == null) 
			createFile();
		// createFile leaves xml null when writing fails, so this second check is what stops the
		// method.
		if (xml == null)
			return; // the file could not be created

		if (group.equalsIgnoreCase("")) {
			group = "Default"; // so no empty ones are returned
		}

		Element docroot = xml.getRootElement();
		Element profile = null;
		boolean alreadyExists = false;
		// Group matching ignores case, so 'default' and 'Default' reach the same group; key
		// matching below does the same.
		for (int i = 0; i < this.getProfileCount(); i++) {
			profile = xml.getNthElementByTagName(docroot, i, "profile");
			if (profile.getAttribute("id").equalsIgnoreCase(group)) {
				alreadyExists = true;
				break;
			}
		}

		if (!alreadyExists) {
			profile = addProfile(group);
		}

		Element data = null;
		boolean found = false;
		for (int j = 0; j < this.getProfileDataCount(profile); j++) {
			data = xml.getNthElementByTagName(profile, j, "data");
			if (data.getAttribute("id").equalsIgnoreCase(key)) {
				found = true;
				// An empty value deletes the entry instead of storing a blank, which
				// ProfileMgr.clearValue relies on.
				if (value.equalsIgnoreCase("")) {
					profile.removeChild(data); // remove tag
				} else {
					data.setAttribute("value", value); // overwrite tag
				}
				break;
			}
		}

		// A key that is not present is appended as a new data element, including when value is
		// empty.
		if (!found)
			addProfileData(profile, key, value);

		xml.Save(file);
		// Type 1 stamps LastUpdate with the current time and saves again, which is what makes
		// isUploadRequired report true.
		resetProfileDate(1);
	}

	public int getProfileCount() {
		Document doc = xml.getDocument();
		Element e = doc.getDocumentElement();
		// getElementsByTagName counts matching elements at any depth below the root, not only
		// direct children.
		NodeList list = e.getElementsByTagName("profile");
		return list.getLength();
	}

	public int getProfileDataCount(Element p) {
		NodeList list = p.getElementsByTagName("data");
		return list.getLength();
	}

	public void profileAdd(String group) {
		if (xml == null) {
			createFile();
		}
		if (xml == null) {
			return; // the file could not be created
		}
		Element docroot = xml.getRootElement();

		Element profile = null;
		for (int i = 0; i < this.getProfileCount(); i++) {
			profile = xml.getNthElementByTagName(docroot, i, "profile");
			if (profile.getAttribute("id").equalsIgnoreCase(group)) {
				return; // already exists
			}
		}

		addProfile(group);
		xml.Save(file);
		resetProfileDate(1);
	}

	public void profileDelete(String group) {
		if (xml == null) {
			return;
		}
		Element docroot = xml.getRootElement();

		Element profile = null;
		for (int i = 0; i < this.getProfileCount(); i++) {
			profile = xml.getNthElementByTagName(docroot, i, "profile");
			if (profile.getAttribute("id").equalsIgnoreCase(group)) {
				// Each group whose id matches ignoring case is removed, with a save and a
				// LastUpdate stamp after each removal.
				docroot.removeChild(profile); // remove tag
				xml.Save(file);
				resetProfileDate(1); 
			}
		}
	}

	public String buildRequestData() throws UnsupportedEncodingException {
		if (xml == null) {
			return "";
		}
		String tmp = "p=" + m_productCode;
		Element docroot = xml.getRootElement();

		Element profile = null;
		for (int i = 0; i < this.getProfileCount(); i++) {
			profile = xml.getNthElementByTagName(docroot, i, "profile");

			Element data = null;
			for (int j = 0; j < this.getProfileDataCount(profile); j++) {
				data = xml.getNthElementByTagName(profile, j, "data");
				// Each entry becomes &group___key=value, every part URL-encoded with the platform
				// default charset; product ABC with group Default holding LANG=en us gives
				// p=ABC&Default___LANG=en+us.
				String name = "&" + URLEncoder.encode(profile.getAttribute("id")) + "___" + URLEncoder.encode(data.getAttribute("id")) + "=";

				// For these two keys the broken bar U+00A6 in stored values is turned into '|'
				// before encoding.
				if ((data.getAttribute("id").compareTo("PRODUCT_VERSION") == 0) || (data.getAttribute("id").compareTo("PRODUCT_INSTANCES") == 0)) {
					// use '|' as separator for these values
					tmp += name + URLEncoder.encode(data.getAttribute("value").replace('\u00a6', '|'));
				} else {
					tmp += name + URLEncoder.encode(data.getAttribute("value"));
				}
			}
		}

		if (tmp.equalsIgnoreCase("?p")) {
			tmp = "";
		}
		return tmp;
	}

	public boolean isUploadRequired() {
		if (xml == null) {
			return false;
		}
		Date lastUpdate = getLastUpdateDate();
		Date lastUpload = getLastUploadDate();
		// True only when the last upload is strictly older than the last change; a fresh file has
		// both stamps at 0, so it reports false.
		if (lastUpload.compareTo(lastUpdate) < 0) {
			return true;
		}
		return false;
	}

	public void synchProfiles() throws UpdateServiceException {
		if (xml == null) {
			return;
		}

		UpdateServiceProperties propset = new UpdateServiceProperties(Util.getHome(), m_productCode);

		RPCSendProfiles RPCReq = new RPCSendProfiles(propset, this);
		try {
			// UpdateServiceException reaches the caller, while an IOException is only traced and
			// the method returns normally.
			RPCReq.Run(false);
		} catch (UpdateServiceException e) {
			//rethrow
			throw e;
		} catch (IOException e) {
			logException(e);
		}
	}

	private Date getLastUpdateDate() {
		Element docroot = xml.getRootElement();

		// Stamps are epoch milliseconds kept as root attributes; a missing or non-numeric
		// attribute makes the Long constructor throw NumberFormatException.
		Long lDate = new Long(docroot.getAttribute("LastUpdate"));
		return new Date(lDate.longValue());
	}

	private Date getLastUploadDate() {
		Element docroot = xml.getRootElement();

		Long lDate = new Long(docroot.getAttribute("LastUpload"));
		return new Date(lDate.longValue());
	}

	public void resetProfileDate(int type) {
		Date mDate = new Date();
		Long lDate = new Long(mDate.getTime());
		Element docroot = xml.getRootElement();
		// Any type other than 1 stamps LastUpload instead.
		if (type == 1) {
			docroot.setAttribute("LastUpdate", lDate.toString());
		} else {
			docroot.setAttribute("LastUpload", lDate.toString());
		}
		xml.Save(file);
	}

	private Element addProfile(String name) {
		Element p = xml.getDocument().createElement("profile");
		p.setAttribute("id", name);

		Element docroot = xml.getRootElement();
		return (Element) docroot.appendChild(p);
	}

	private Element addProfileData(Element profile, String key, String value) {
		Element data = xml.getDocument().createElement("data");
		data.setAttribute("id", key);
		data.setAttribute("value", value);

		return (Element) profile.appendChild(data);
	}

	private void createFile() {
		try {
			FileWriter fw = new FileWriter(file);
			// Empty profiles root with both stamps at 0, so no upload is reported until something
			// changes.
			fw.write("<profiles " + "LastUpdate=\"0\" " + "LastUpload=\"0\"" + "/>");
			fw.flush();
			fw.close();
			
		    String OS = System.getProperty("os.name").toLowerCase();
		    // On systems other than Windows and macOS the file is made readable and writable by
		    // all users; the chmod process is not waited on.
		    if (!(	OS.startsWith("window") ||
		    		OS.startsWith("mac")))
		    {
				String[] command={"/bin/chmod", "666", m_pfFile};
				Runtime.getRuntime().exec(command);
		    }

			// Reloaded through the wrapper so later calls see a DOM; if anything above throws
			// IOException, xml stays null.
			xml = new XMLWrapper(file, "profiles", true);
		} catch (IOException e) {
			logException(e);
		}
	}

	private void logException(Exception e) {
		Tracer.traceException(e);
	}

	public ProfileCollection getCollection() {
		ProfileCollection tmp = new ProfileCollection();

		if (xml == null) {
			createFile();
			return tmp;
		}

		Element docroot = xml.getRootElement();

		Element profile = null;
		for (int i = 0; i < this.getProfileCount(); i++) {
			profile = xml.getNthElementByTagName(docroot, i, "profile");
			String strGroupName = profile.getAttribute("id");

			Element data = null;
			for (int j = 0; j < this.getProfileDataCount(profile); j++) {
				data = xml.getNthElementByTagName(profile, j, "data");
				tmp.add(new Profile(strGroupName, data.getAttribute("id"), data.getAttribute("value")));
			}
		}
		
		return tmp;
	}

}
