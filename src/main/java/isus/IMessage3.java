package isus;

/**
 * These methods are all declared already in IMessage.
 */
public interface IMessage3  extends IMessage2
{
	 /**
	 * @return The display version of the product associated to this message.
	 */
	public String getDisplayVersion();
	
	 /**
	 * @return The Details URL associated to this message.
	 */
	public String getDetailsURL();
	
	/**
	 * @return The Details associated to this message.
	 */
	public String getDetails();
	
	/**
	 * @return The Target directory associated to this message.
	 */
	public String getTargetDir();
	/**
	 * Same contract as IMessage.getBasketable.
	 */
	public boolean getBasketable();
	/**
	 * Same contract as IMessage.getBasketPriority.
	 */
	public int getBasketPriority();
	/**
	 * Same contract as IMessage.getLocalFileName.
	 */
	public String getLocalFileName();
	/**
	 * Same contract as IMessage.getProductName.
	 */
	public String getProductName();
	/**
	 * Same contract as IMessage.getDownloadSizeEx.
	 */
	public double getDownloadSizeEx();
	/**
	 * Same contract as IMessage.getStartDate.
	 */
	public String getStartDate() ;
	/**
	 * Same contract as IMessage.getExpireDate.
	 */
	public String getExpireDate() ;
	
}
