/*
 * Orders messages by ascending priority only; the message ID plays no part in comparison.
 */
package isus;

class QueuedMessage implements Comparable{
    Integer iPriority;
    Integer iMessageID;

    public int compareTo(Object other){
        Integer otherPriority = ((QueuedMessage) other).iPriority;
        return iPriority.compareTo(otherPriority);
    }
}
