package isus;

/**
 * <p>Title: Profile</p>
 * <p>Description:
 * Profile access class for implementation of the IProfile interface.
 */
public class Profile implements IProfile
{
  private String Name;
  private String Value;
  private String ProfileName;

  /**
   * The profile name is also returned as the group name.
   */
  public Profile(String PName, String Name, String Value)
  {
    this.ProfileName = PName;
    this.Name = Name;
    this.Value = Value;
  }
  
  public String getName()
  {
    return Name;
  }

  public String getValue()
  {
    return Value;
  }
  
  public String getProfileName()
  {
    return ProfileName;
  }
  
  /**
   * Returns the same value as getProfileName.
   */
  public String getGroupName()
  {
    return ProfileName;
  }

  
}
