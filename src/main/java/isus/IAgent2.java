package isus;

/**
 * Each version of the interface redeclares some IAgent methods with the same signatures, so
 * implementers see no new contract from these.
 */
public interface IAgent2 extends IAgent
{
	
	/**
	 * Same contract as the IAgent declaration.
	 */
	public void setMsgCategoryFilter(String[] msgcategory);
	public void setMsgTypeFilter(int msgtypes);
	
	/**
	 * Returns the <b>transactionLog</b> learning database directory.
	 * 
	 * @return Returns learning database directory as a String.
	 */
	public  String getDatabaseDir();
	/**
	 * Same contract as the IAgent declaration.
	 */
	public void setConfigProperties(String productCode, String file);

	/**
	 * Collects all Profile data for the given collection name
	 * and put in the Transaction log.
	 * 
	 * @param collection Collection name for which data needs to be collected.
	 */

	public void collectDefaultProfileData(String collection);
	
	
	/**
	 * Allows for recollecting the default profile data either from a new sampling
	 * or from the profiling cache.
	 *
	 * @param collection Collection name for which data needs to be collected.
	 * @param bSampling True if the data is to be re-collected.
	 */
	public void collectDefaultProfileData(String collection, boolean bSampling);
	
	
	/**
	 * Logs a transaction for the given product.
	 * @param prodCode  name of the product.
	 * @param tranxNum  transaction number.
	 * @param desc      description on transaction.
	 * @param quantity  quantity of the transaction.
	 * @param description additional supporting information.
	 */
	public void logTransaction(String prodCode, String tranxNum, String desc, Integer quantity, Integer description);

	/**
	 * Same contract as the IAgent declaration; it throws if the upload fails.
	 */
	public void uploadTransactionLog(String prodCode) throws UpdateServiceException;

}
