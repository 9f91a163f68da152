package isus;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Strings {
	private static final String BUNDLE_NAME = "isus.isusstring"; //$NON-NLS-1$
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
    
	private static final String UIBUNDLE_NAME = "isus.res.isusui"; //$NON-NLS-1$
	private static final String FONT_DEFAULT = "Arial";
	private static final String FONT_MONOSPACE = "Monospaced";
	private static String fontname = FONT_DEFAULT; 
	
    // attributes of this class
	private static ResourceBundle UI_RESOURCE_BUNDLE;

	private Strings() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key comes back as "!key!" instead of an exception, so untranslated text
			// can be seen in the UI.
			return '!' + key + '!';
		}
	}
	
	public static String getFont(){
    	return(fontname);
	}

	// maps a Windows language id (LCID) to a Java locale
	private static Locale getLocale(String languageCode)
	{
		String lang = "";
		String country = "";
		try{
			Integer lcid = new Integer(languageCode);
			// Some languages switch to the monospaced font and the rest use Arial; getFont shows
			// the choice from the last setLanguage.
			fontname = FONT_DEFAULT;
			switch (lcid){
				case 0x402: lang = "bg"; fontname = FONT_MONOSPACE; break;  //Bulgarian
				case 0x403: lang = "ca";			break;	//Catalan
				case 0x404: lang = "zh"; country="TW"; fontname = FONT_MONOSPACE; break;	//Chinese Traditional
				case 0x405: lang = "cs";			break;	//Czech
				case 0x406: lang = "da";			break;	//Danish
				case 0x407: lang = "de"; 			break;  // German
				case 0x408: lang = "el"; fontname = FONT_MONOSPACE; break;	//Greek
				case 0x409: lang = "en"; 			break;  // English
				case 0x40A: lang = "es"; 			break;  //Spanish
				case 0x40B: lang = "fi"; 			break;  //Finnish
				case 0x40C: lang = "fr"; country="FR"; break;  //French
				case 0x40E: lang = "hu";			break;	//Hungarian
				case 0x410: lang = "it"; 			break;	//Italian
				case 0x411: lang = "ja"; fontname = FONT_MONOSPACE; break;	//Japanese
				case 0x412: lang = "ko"; fontname = FONT_MONOSPACE; break;	//Korean
				case 0x413: lang = "nl"; 			break;	//Dutch
				case 0x414: lang = "no"; 			break;	//Norwegian
				case 0x415: lang = "pl";			break;	//Polish
				case 0x416: lang = "pt"; country="BR";break;	//Brazil
				case 0x418: lang = "ro";			break;	//Romanian
				case 0x419: lang = "ru"; fontname = FONT_MONOSPACE; break;	//Russian
				case 0x41A: lang = "hr"; country="HR"; break;	//Croatian
				case 0x41B: lang = "sk"; fontname = FONT_MONOSPACE; break;	//Slovak
				case 0x41D: lang = "sv"; fontname = FONT_MONOSPACE; break;  //Swedish 
				case 0x41E: lang = "th"; fontname = FONT_MONOSPACE; break;	//Thai
				case 0x41F: lang = "tr"; 			break;  //Turkish
				case 0x421: lang = "id";			break;	//Bahasa - Indonesian
				case 0x424: lang = "sl";			break;	//Slovene
				case 0x42D: lang = "eu";			break;	//Basque
				case 0x804: lang = "zh"; country="CN"; fontname = FONT_MONOSPACE; break;	//Chinese Simplified
				case 0x816: lang = "pt"; country="PT";break;	//Portuguese
				case 0x81A: lang = "sr"; fontname = FONT_MONOSPACE; break;	//Serbian
				case 0xC0C: lang = "fr"; country="CA"; break;  //Canadian French
				default: lang = "en";			break;
			}
		}
		catch(Exception  e){
		}
		if(lang.length()==0){
			lang="en"; //force english
		}
		return( new Locale(lang,country) );
	}
	
	/************************************************************************
	 * setLanguage
	 * 
	 * Purpose: Language Specific Strings for UI
	 *
	 * @param lang: Windows language id (LCID) as a decimal string; e.g. "1033"
	 */
	public static void setLanguage(String lang) {
		UI_RESOURCE_BUNDLE = ResourceBundle.getBundle(UIBUNDLE_NAME, getLocale(lang));
	}
    
	public static String getUIString(String key) {
		try {
			// Without a prior setLanguage the UI bundle is loaded for US English.
			if(UI_RESOURCE_BUNDLE == null ){
		        UI_RESOURCE_BUNDLE = ResourceBundle.getBundle(UIBUNDLE_NAME,Locale.US);
			}
			return UI_RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}

}
