package isus;

import java.util.Vector;

/**
 * <p>Title: Profiles</p>
 * <p>Description:
 * Profiles class implements the IProfiles interface. This corresponds
 * to a group of profiles.
 */
public class ProfileCollection implements IProfileCollection
{
  private Vector list = new Vector();
    
  public int getCount()
  {
    return list.size();
  }

  public IProfile  item(int i)
  {
    // An index out of range throws ArrayIndexOutOfBoundsException; the cast assumes only Profile
    // objects were added.
    return (IProfile  ) list.elementAt(i);
  }

  public void add(Profile Entry){
    list.add(Entry);
  }

  
}
