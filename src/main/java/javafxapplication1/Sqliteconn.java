package javafxapplication1;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class Sqliteconn 
{
	// Opens the settings database, the settingsDB.sqlite file in the folder the program starts from.
	// Returns null when it cannot connect.
	public static Connection Connector()
	{
		try
		{
			return DriverManager.getConnection("jdbc:sqlite:settingsDB.sqlite");
		}
		catch ( SQLException e )
		{
			System.err.println( e.getClass().getName() + ": " + e.getMessage() );
			return null;
		}
	}
}
