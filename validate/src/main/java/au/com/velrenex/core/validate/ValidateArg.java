package au.com.velrenex.core.validate;

/**
 * Static guard helpers that throw IllegalArgumentException naming the argument.
 */
public class ValidateArg {

    /**
     * Args should not be null
     * @param argName name of the argument, used in the error message
     * @param arg value to check
     * @throws IllegalArgumentException if arg is null
     */
    public static void notNull(String argName, Object arg) throws IllegalArgumentException{
        if( arg == null)
            throw new IllegalArgumentException( String.format( "argument '%s' must be not null", argName));
    }

    /**
     * Args should not be null or empty
     * @param argName name of the argument, used in the error message
     * @param arg value to check
     * @throws IllegalArgumentException if arg is null or empty
     */
    public static void notEmpty(String argName, String arg) throws IllegalArgumentException
    {
        // Runs the null check first so a null arg gets the "must be not null" message instead of a
        // NullPointerException from isEmpty().
        notNull(argName, arg);
        // Only zero length fails; a whitespace-only string such as " " passes.
        if( arg.isEmpty())
            throw new IllegalArgumentException( String.format( "argument '%s' must be not empty", argName));
    }
}
