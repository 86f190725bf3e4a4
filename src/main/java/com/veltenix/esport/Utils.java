/*
 * Empty class whose only member is a public no-argument constructor.
 */
package com.veltenix.esport;

public class Utils
{

    public Utils()
    {

    }

}
