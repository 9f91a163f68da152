package isus;

/**
 * Adds the String form of logTransaction and the keyed property store.
 */
public interface IAgent3  extends IAgent2
{
	

	/**
	 * Logs a transaction for the given product.
	 * @param prodCode  name of the product.
	 * @param tranxNum  transaction number.
	 * @param desc      description on transaction.
	 * @param quantity  quantity of the transaction.
	 * @param description additional supporting information.
	 */
	public void logTransaction(String prodCode, String tranxNum, String desc, Integer quantity, String description);

	/**
	 * Same contract as IAgent.setProperty.
	 */
	public void setProperty( String key,  String name, String value);

	/**
	 * Same contract as IAgent.getProperty.
	 */
	public String getProperty( String key, String name);


}
