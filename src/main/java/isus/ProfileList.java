package isus;

import java.util.Vector;

/**
 * <p>Title: ProfileList</p>
 * <p>Description:
 * List of profiles implementing the IProfileList interface.
 */
public class ProfileList implements IProfileList
{
  private Vector list = new Vector();

  public int getlength()
  {
    return list.size();
  }

  public IProfile  item(int i)
  {
    // An index out of range throws ArrayIndexOutOfBoundsException; duplicates are kept in the
    // order they were added.
    return (IProfile  ) list.elementAt(i);
  }

  public void add(Profile Entry){
    list.add(Entry);
  }

  
}
