package isus;

import isus.util.AuthenticationDialog;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

class MyAuthenticator
    extends Authenticator {

	/**
	 * Static, so one count is shared by every instance and every request.
	 */
	private static int tries=0;

   // This method is called when a password-protected URL is accessed
	protected PasswordAuthentication getPasswordAuthentication() {
		tries++;
		if(tries<4){
			// Ask the user for credentials
			AuthenticationDialog dlg=new AuthenticationDialog();
			dlg.setVisible(true);
			return new PasswordAuthentication(
					dlg.username.getText(), dlg.password.getText().toCharArray());
		}
		else {
			// The fourth call returns null, which gives up on authentication, and resets the count
			// so the next request prompts up to three times again.
			tries=0;
			return null;
		}
  }
}
