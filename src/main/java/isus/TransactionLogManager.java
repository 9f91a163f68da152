package isus;

import isus.rpc.RPCSendTransactionLog;
import isus.shared.Tracer;
import isus.shared.UpdateServiceProperties;
import isus.shared.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Keeps one product's transaction log in a text file named after the product code under the base
 * directory: one transaction a line, its fields (time, number, description, quantity, information)
 * separated by tabs. An upload appends a marker line; the transactions after the last marker are
 * the ones still to be sent.
 */
public class TransactionLogManager
{
	private static final String UPLOAD_MARKER = "#UPLOADED";

	private String m_productCode;
	private File m_file;

	public TransactionLogManager(String productCode, String baseDir)
	{
		m_productCode = productCode;
		// The file name uses the 32 digit form of the code, so the braced GUID and the plain id
		// share one log.
		m_file = new File(baseDir, Util.convert2UID(productCode) + ".tlog");
	}

	/**
	 * Appends one transaction to the log.
	 */
	public void log(String transactionNumber, String description, Integer qty, String additionalInfo)
	{
		// field() turns tabs and line breaks into spaces, so a transaction stays one line of five
		// tab-separated fields. A null value or quantity leaves its field empty, e.g.
		// "…\t7\tStarted\t1\t42".
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())
			+ "\t" + field(transactionNumber)
			+ "\t" + field(description)
			+ "\t" + (qty == null ? "" : qty.toString())
			+ "\t" + field(additionalInfo);
		try
		{
			append(line);
		}
		catch (IOException e)
		{
			// A failed write is only traced: the transaction is lost and the caller is not told.
			Tracer.traceException(e);
		}
	}

	/**
	 * True when transactions were logged since the last upload marker.
	 */
	public boolean isUploadRequired()
	{
		try
		{
			return getPending().length() > 0;
		}
		catch (IOException e)
		{
			Tracer.traceException(e);
			// A log that cannot be read counts as nothing to upload.
			return false;
		}
	}

	/**
	 * The form data of the transactions not yet sent, "" when there are none.
	 */
	public String buildRequestData() throws IOException
	{
		String pending = getPending();
		if (pending.length() == 0)
		{
			return "";
		}
		return "p=" + URLEncoder.encode(m_productCode, "UTF-8") + "&log=" + URLEncoder.encode(pending, "UTF-8");
	}

	/**
	 * Marks the transactions logged so far as sent.
	 */
	public void putUploadMarker() throws IOException
	{
		// The marker carries the time in milliseconds. getPending checks only the prefix, so every
		// line appended after this one is pending again.
		append(UPLOAD_MARKER + "\t" + new Date().getTime());
	}

	/**
	 * Sends the transactions not yet sent to the product's server.
	 */
	public void upload() throws UpdateServiceException
	{
		UpdateServiceProperties props = new UpdateServiceProperties(Util.getHome(), m_productCode);
		RPCSendTransactionLog rpc = new RPCSendTransactionLog(props, this);
		try
		{
			rpc.Run(true);
		}
		catch (IOException e)
		{
			Tracer.traceException(e);
		}
	}

	private static String field(String value)
	{
		if (value == null)
		{
			return "";
		}
		return value.replace('\t', ' ').replace('\r', ' ').replace('\n', ' ');
	}

	private void append(String line) throws IOException
	{
		// Creates the base directory on the first write. If it cannot be made, opening the file
		// throws.
		m_file.getAbsoluteFile().getParentFile().mkdirs();
		// Append mode, in UTF-8, the same charset getPending reads with.
		Writer out = new OutputStreamWriter(new FileOutputStream(m_file, true), "UTF-8");
		out.write(line + "\n");
		out.close();
	}

	/**
	 * The lines after the last upload marker, each ending with a line break.
	 */
	private String getPending() throws IOException
	{
		StringBuffer pending = new StringBuffer();
		if (!m_file.exists())
		{
			return "";
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(m_file), "UTF-8"));
		String line;
		while ((line = in.readLine()) != null)
		{
			if (line.startsWith(UPLOAD_MARKER))
			{
				// Each marker drops everything collected before it, so only the lines after the
				// last marker remain.
				pending.setLength(0);
			}
			else if (line.length() > 0)
			{
				// Blank lines are never sent.
				pending.append(line).append("\n");
			}
		}
		in.close();
		return pending.toString();
	}
}
