package isus;

/**
 * Logs transactions and uploads them per product.
 */
public interface IInstrumentationMgr
{

	/**
	 * The string arguments are stored as they are passed in.
	 */
	public void logTransaction(String productCode,
							   String transactionNumber,
							   String description,
							   Integer qty,
							   String additionalInfo);
	/**
	 * Upload the transaction log of <code>productCode</code>.
	 *
	 * @param productCode	name of the product whose transactions are uploaded.
	 */
	public void uploadTransactions(String productCode) throws UpdateServiceException;

	/**
	 * Set base directory for clients product installation directory.
	 * 
	 * @param basedir Full path of client's product directory
	 */
	public void setProductBaseDir(String basedir);

}
