package isus;

/**
 * Displays the version of ISUS.
 */
public final class VersionInfo
{
  /**
   * Displays version information.
   * @param args  The command line arguments.
   */
   public static void main(String[] args)
   {
     // Prints a fixed version string.
     System.out.println("isus [Version 6.0.54453]"); 
   }
}
