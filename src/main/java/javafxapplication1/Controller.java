/*
 * Backs the SMS window. On startup it makes sure a SQLite settings table exists, seeds one default
 * row if the table is new, and copies the stored sender number, user id and token into the
 * settings fields. Saving writes those fields back to row id 1. The send button reads the stored
 * settings, issues one HTTP GET per comma-separated recipient and prepends each gateway reply to
 * the log area. Two bindings keep live counts of message characters and recipients. All three
 * database paths share the conection field, each opening it afresh and closing it before
 * returning.
 */
package javafxapplication1;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

public class Controller 
{
	// Here are all the necessary tags
	@FXML private TabPane tabpane;
	@FXML private Button btn;
	@FXML private TextField numbr;
	@FXML private Label label1;
	@FXML private TextArea teext;
	@FXML private Button setingsbtn;
	@FXML private Label setingslabel;
	@FXML private TextField from;
	@FXML private TextField userid;
	@FXML private TextField token;
	@FXML private Label stngslabl;
	@FXML private Hyperlink hyperlink;
	@FXML private Label countLabel;
	@FXML private Label countnbrLabel;
	@FXML private TextArea showlbl;
	@FXML private ProgressIndicator indicator;

    /**
     * Shared by Run, Savesettings and the send handler; each one reassigns it at the start and
     * closes it in its finally block.
     */
    Connection conection;
    /**
     * Called from initialize before the send handler is attached, so the settings fields are
     * filled when the window appears. If the connector returns null, only a console message is
     * printed and the fields keep their FXML values.
     */
    public void Run() throws SQLException
    {
        // create a connection to the database
        conection = Sqliteconn.Connector();
        if (conection==null)
        {
        	System.out.println("connection not successful");
			}
        else 
        {
			System.out.println("good");
			stngslabl.setText("");
			label1.setText("");
			Statement stmt = null;
			// the connector's connection, closed at the end with the one opened below
			Connection connector = conection;
           
			// Now we're creating a table if it is not already created
			try
	        {
	           stmt = conection.createStatement();
	           Class.forName("org.sqlite.JDBC");
	           // The metadata check and any table creation use this second connection, while stmt,
	           // created just above, still belongs to the connector's connection.
	           conection = DriverManager.getConnection("jdbc:sqlite:settingsDB.sqlite");
	           DatabaseMetaData dbm = conection.getMetaData();
	           ResultSet tables = dbm.getTables(null, null, "settingsdb", null); 
	           // A matching row means the table already exists, so nothing is created and stmt
	           // stays on the connector's connection.
	           if (tables.next()) 
	           {
	           }
	           else 
	           {
	        	//if not, then we create the table and insert a default settings row
		        stmt = conection.createStatement();
		        String sql = "CREATE TABLE settingsdb"
		                   + "(userid TEXT NOT NULL,"
		                   + " number TEXT NOT NULL,"
		                   + " id TEXT NOT NULL," 
		                   + " token  TEXT NOT NULL)";
		        stmt.executeUpdate(sql);

		        // The seeded row gets id '1', which is the row that Savesettings updates.
		        String sqll = "INSERT INTO 'settingsdb' ('userid', 'number', 'id', 'token') "
		        		+ "VALUES ('UserID', '445555555', '1', 'Proovl-token'); ";
		      	stmt.executeUpdate(sqll);
	        }
	           tables.close();
		        
	           	conection.setAutoCommit(false);

	          	
				//and then we're fetching the last updated data from a table to textboxes 
	    		ResultSet rs = stmt.executeQuery( "SELECT * FROM settingsdb;" );
	    		try (rs)
				{
	    			// If the table holds several rows, each row overwrites the fields, so the
	    			// settings tab shows the last row read.
	    			while ( rs.next() )
	    			{
	    				String storedNumber = rs.getString("number");
	    				String storedUserid = rs.getString("userid");
	    				String storedToken = rs.getString("token");
					
	    				//settings tab textfields
	    				from.setText(storedNumber);
	    				userid.setText(storedUserid);
	    				token.setText(storedToken);
					}
				}
	    		stmt.close();
	       }
			 
	    	 catch ( Exception e )
	    	 {
	    		 System.err.println( e.getClass().getName() + ": " + e.getMessage() );	    		
		         // The exception message is shown in the settings status label, which was cleared
		         // at the start of this method.
		         stngslabl.setText(e.getMessage());
		     }
	    	 finally
	    	 {
	    		 connector.close();
	    		 conection.close();
	    	 }
        }
    }
	/**
	 * Opens the browser on a new thread so the click handler returns at once; a failure only
	 * prints a stack trace.
	 */
	public void openPage(ActionEvent event)
	{
			new Thread(() -> {
			try {
				Desktop.getDesktop().browse(new URI("https://www.proovl.com"));
			} catch (IOException e1) {
				e1.printStackTrace();
			} catch (URISyntaxException e1) {
				e1.printStackTrace();
			}
			}).start();
	}
	// this method is going to save SMSAPI data to separate Sqlite database  
	public void Savesettings()
    {
    	
		// The field text is read before any database work, so the values saved are those present
		// at the moment of the click.
		String from2 = from.getText();
    	String userid2 = userid.getText();
    	String token2 = token.getText();
    	
    	//connecting to database and updating the stored settings row
			try
			{	
				conection = Sqliteconn.Connector();
				String psStringWithParms = 
	                    "UPDATE settingsdb SET token = ?, "
	                    + "userid = ?, "
	                    + "number = ? "
	                    + "WHERE id = 1"; // parametrized SQL string, so quotes in values are handled safely

	            PreparedStatement psParms = conection.prepareStatement(psStringWithParms);
	            psParms.setString(1, token2);
	            psParms.setString(2, userid2);           
	            psParms.setString(3, from2);            
	            // Only the row with id 1 changes; if no such row exists, nothing matches, no
	            // exception is raised, and the label still says Saved.
	            psParms.executeUpdate();
			    System.out.println("Settings button Saved!");
				stngslabl.setText("Saved!");
			}
			
			catch ( SQLException e )
			{
				System.err.println( e.getClass().getName() + ": " + e.getMessage() );
				stngslabl.setText(e.getMessage());
			}
			finally
			{
				try
				{
					// Closing in finally releases the connection even when the update fails.
					if (conection != null) {conection.close();}
				}
				catch ( SQLException e )
				{
					System.err.println( e.getClass().getName() + ": " + e.getMessage() );
				}
			}
    }
    
    @FXML void Counter() 
    {
    	// Recomputed on every change to teext. Null text counts as 0, otherwise the value is the
    	// length, e.g. "Hello" gives "5".
    	StringBinding binding = Bindings.createStringBinding( () -> 
        {
            String characterCount = "0";
            if (teext.getText() != null) 
            {characterCount = teext.getText().length()+"";}
            return characterCount;
        }, teext.textProperty()); // Observable Value
        // Binding replaces any earlier binding on the label, so calling this again is harmless.
        countLabel.textProperty().bind(binding); 	    //Observer
    }
            
    @FXML void Counter2() 
    {
    	StringBinding binding = Bindings.createStringBinding( () -> 
        {
            String numbrCount = "0";
            if ((numbr.getText() != null) && (!numbr.getText().trim().isEmpty())) 
            {
                if(numbr.getText() != null)
                {
                	// Recipients are counted as commas plus one, e.g. "111,222,333" has two commas
                	// and gives 3; blank or whitespace-only text gives 0.
                	numbrCount = numbr.getText().replaceAll("[^,]","").length()+1+"";            
                }
            	else {numbrCount = "0";}
            	
        	}
            return numbrCount;
     	}, numbr.textProperty());
        
        countnbrLabel.textProperty().bind(binding);
    }
    
    @FXML void initialize() throws SQLException
    {
        Run();
        btn.setOnAction(event ->
        {
            // this method first collects data from all textfields, then parses and sends each separate number from array.
        	Statement stmt = null;
        	try 
 			{
 				conection = Sqliteconn.Connector();
 				stmt = conection.createStatement();
 				Class.forName("org.sqlite.JDBC");
 				conection = DriverManager.getConnection("jdbc:sqlite:settingsDB.sqlite");
 				conection.setAutoCommit(false);
 				// The query runs on stmt, which was created from the connector's connection before
 				// conection was reassigned.
 				ResultSet rs = stmt.executeQuery( "SELECT * FROM settingsdb;" );
 			    	try (rs)
 					{
 				         // Settings come from the table, not from the settings fields, so unsaved
 				         // edits are not used. Each row triggers a full send to every recipient.
 				         while ( rs.next() )
 				         {
 				        	 String from = rs.getString("number");
 				         	 String user = rs.getString("userid"); 
 				         	 String token = rs.getString("token");  				         	 
 				         	 String text = teext.getText();  
 				         	 String[] numbers = numbr.getText().split(",");
 				         	 // Uses the same commas-plus-one count as Counter2 and serves as the
 				         	 // total in the progress log.
 				         	 int numbersTotal = numbr.getText().replaceAll("[^,]","").length()+1;
 				         	 int messagesSent = 0;
 				         	 // every request parameter is URL-encoded
 				         	 for(String to: numbers) // one request for each number
 				         	 {	messagesSent++;	
 				         	 	String charset = "UTF-8";	  
 				         	 	// The sms.gateway system property can override the base address.
 				         	 	// Each value is URL-encoded as UTF-8, so spaces, commas or & in
 				         	 	// the text cannot break the query.
 				         	 	String query = String.format(System.getProperty("sms.gateway", "https://www.proovl.com")+"/api/send.php?user=%s&token=%s&from=%s&text=%s&to=%s", 
 				         	 	URLEncoder.encode(user , charset),URLEncoder.encode(token , charset),URLEncoder.encode(from, charset),
 				         	 	URLEncoder.encode(text , charset),URLEncoder.encode(to   , charset));
 				          
 				         	 	URL url = new URL(query);    
 				         	 	HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection(); // send data out and retrieve response
 				         	 	// getInputStream performs the request and blocks until the gateway
 				         	 	// answers.
 				         	 	BufferedReader reader = new BufferedReader(new InputStreamReader(httpConnection.getInputStream())); //and wait for it then
 				         	 	System.out.println("Progress details: "+"\u001B[0;32m"+httpConnection.getResponseMessage()+"\u001B[0m");    

 				         	 	// Only the first reply line is read. It is split on semicolons:
 				         	 	// the first part decides success or failure, and the second part
 				         	 	// is printed as detail.
 				         	 	String output = reader.readLine();
 				         	 	String[] parts = output.split(";");
 				         	 	if(parts[0].equals("Error"))
 				         	 	{
 				         	 		System.out.println("\u001B[0;31m" + "Error! Message not sent: "+to+
 				         	 		" "+parts[1]+"\u001B[0m");
 				         	 		label1.setWrapText(true);
 				         	 		// label1 accumulates every raw reply, one per line.
 				         	 		label1.setText(label1.getText()+output+"\n");
 				         	 		// Error entries carry a sent/total counter, e.g. "2/3".
 				         	 		// Entries are prepended, so the newest one is on top.
 				         	 		showlbl.setText(messagesSent+"/"+numbersTotal+
 				         	 		" "+output+" to:"+to+"\n"+showlbl.getText());
 				         	 	}
 				         	 	else
 				         	 	{
 				         	 		System.out.println("\u001B[0;32m" + "Message has been sent: "+to+
 				         	 			" "+parts[1]+"\u001B[0m");
 				         	 		label1.setWrapText(true);
 				         	 		label1.setText(label1.getText()+output+"\n");
 				         	 		showlbl.setText(output+" to:"+to+"\n"+showlbl.getText());
 				         	 		// Clearing the field does not affect the remaining iterations,
 				         	 		// because numbers was split before the loop.
 				         	 		numbr.setText("");
 				         	 	}
 				         	 	httpConnection.disconnect();
 				         	 }
 				         	 DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
 				         	 Date date = new Date();        
 				         	 showlbl.setStyle("-fx-text-inner-color: #D35400;");
 				         		// The summary header is prepended after the loop, so it sits above
 				         		// this batch's entries.
 				         		showlbl.setText("Date: "+dateFormat.format(date) +"  Total:"+
 				         	 	numbersTotal+"  Messages!"
 	         								+"\n"+showlbl.getText());
 				         	 
 			    	 	}
 					}
 			 
				}
		    	 
 			catch ( Exception e ) //Catching exceptions
		    {
		         // Errors go to the console and to the top of the log in the window.
		         System.out.println( e );        
		         showlbl.setText(e+"\n"+showlbl.getText());
	        }
 			finally
 			{
 				// closes the connector's connection, which holds stmt, and the one opened after it
 				try
 				{
 					// stmt's connection is the connector's one, which is separate from conection
 					// at this point.
 					if (stmt != null) {stmt.getConnection().close();}
 					if (conection != null) {conection.close();}
 				}
 				catch ( SQLException e )
 				{
 					System.out.println( e );
 				}
 			}
        		System.out.println("Button clicked");
        });
    }
}
