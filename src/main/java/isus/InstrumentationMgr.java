/*
 * Logs and uploads transactions per product by building a new TransactionLogManager on each call,
 * pointed at the product base directory. That directory comes from setProductBaseDir or, if it was
 * never set, from Util.getHome on first use, after which it is cached in m_basedir.
 */
package isus;

import isus.shared.Tracer;
import isus.shared.Util;

public class InstrumentationMgr implements IInstrumentationMgr
{
	private String m_basedir = null;
	
	public void logTransaction(String productCode,
							   String transactionNumber,
							   String description,
							   Integer qty,
							   String additionalInfo)
	{
		// A null qty is traced as "null" and logged as an empty field.
		Tracer.trace(this, "logTransaction(" + productCode +
						   ", " + transactionNumber +
						   ", " + description +
						   ", " + qty +
						   ", " + additionalInfo + ") called");
						   
		TransactionLogManager tlm = new TransactionLogManager(productCode, getProductBaseDir());
		tlm.log(transactionNumber, description, qty, additionalInfo);
	}

	public void uploadTransactions(String productCode) throws UpdateServiceException
	{
		Tracer.trace(this, "uploadTransactionLog(" + productCode + ") called");
		TransactionLogManager tlm = new TransactionLogManager(productCode, getProductBaseDir());
		tlm.upload();
	}
	
	/**
	 * Passing null here makes the next log or upload fall back to Util.getHome again.
	 */
	public void setProductBaseDir(String basedir) {
		m_basedir = basedir;
	}
	/**
	 * Because the fallback is stored in m_basedir, a later setProductBaseDir call still replaces
	 * it.
	 */
	private String getProductBaseDir() {
		if (m_basedir == null) {
			m_basedir = Util.getHome();
		}
		return m_basedir;
	}

}
