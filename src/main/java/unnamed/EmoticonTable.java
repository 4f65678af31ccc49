/*
 * Stores emoticon tokens and sprite image names in alternating pairs: each even index holds a
 * token and the following odd index holds its image name.
 */
package unnamed;

public final class EmoticonTable {

    public static final String[] codes = {":)", "happy", "T_T", "cry", ":(", "sorrow", ":@", "angry", ":O", "amazed", "love", "heart", "-<-<@", "loving", "-<E<E>", "greenMood",
            "|@|@|", "cake", "\\*//", "sun", "&&", "rainbow", "-^=", "praise", "|^|^|", "crown"};  
    public static final String[] extras = {":D ", "1"};
    
    

}
