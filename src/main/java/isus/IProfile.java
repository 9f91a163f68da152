package isus;

/**
 * Interface for each Profile Object
 */

public interface IProfile
{    
    /**
     * Get Name of profile object.
     * @return  The name of the profile object.
     */
    public String getName( );

    /**
     * Get value of profile object.
     * @return  The value of the profile object.
     */
    public String getValue( );
        
    /**
     * Get the profile name of profile object.
     * @return  The profile name of the profile object.
     */
    public String getProfileName( );
    
    /**
     * Get the group name of profile object.
     * @return  The group name of the profile object.
     */
    public String getGroupName( );

}
