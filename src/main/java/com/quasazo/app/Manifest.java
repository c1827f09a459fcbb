/*
 * Names the C2D_MESSAGE permission MainActivity demands from broadcast senders.
 */
package com.quasazo.app;

public final class Manifest
{
	public final static class permission
	{
		public static final String C2D_MESSAGE = "com.quasazo.app.permission.C2D_MESSAGE";
	}
}
