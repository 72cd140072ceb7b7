package com.synovan.walgo.utils;

/**
 * Loose check: at least one character before '@', and a '.' somewhere after it.
 */
public class EmailUtils
{
    //Dummy/partial email validation
    public static boolean isValid (String address)
    {
        boolean isValid=false;

        // A null address throws a NullPointerException.
        int at=address.indexOf('@');

        if (at>=1)
        {
            int period=address.indexOf('.', at);
            // A period directly after '@', as in "a@.", still passes.
            if (period>=0)
                isValid=true;
        }

        return isValid;
    }
}
