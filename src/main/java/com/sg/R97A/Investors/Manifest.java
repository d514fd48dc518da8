/*
 * Holds one custom permission name as a compile-time string constant.
 */
package com.sg.R97A.Investors;

public final class Manifest
{
	public static final class permission
    {
        public static final String C2D_MESSAGE="com.sg.R97A.Investors.permission.C2D_MESSAGE";
    }
}
