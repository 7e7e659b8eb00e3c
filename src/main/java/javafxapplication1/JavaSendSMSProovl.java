/*
 * Starts the JavaFX application. It loads the window layout from hellofx.fxml, applies style.css
 * and an icon, and shows a window limited to 426–456 pixels wide and 330–350 high.
 */
package javafxapplication1;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

public class JavaSendSMSProovl extends Application 
{
    @Override
    public void start(final Stage primaryStage) throws Exception 
    {

    	//Dimensions, Title, Scene, CSS and icon!
        Parent root = FXMLLoader.load(getClass().getResource("hellofx.fxml"));
        primaryStage.setMinWidth(426);
        primaryStage.setMaxWidth(456);
        primaryStage.setMinHeight(330);
        primaryStage.setMaxHeight(350);
        primaryStage.setTitle("SMSer API");
        primaryStage.setScene(new Scene(root));
        // Resources resolve relative to this class's package, so hellofx.fxml, style.css and
        // javaicon.png must sit beside it.
        root.getStylesheets().add(getClass().getResource("style.css").toExternalForm());
        primaryStage.getIcons().add(new Image(JavaSendSMSProovl.class.getResourceAsStream("javaicon.png")));
        primaryStage.show();
    }
    public static void main(String[] args) 
    {
        /*
        Used to start the JavaFX application - calls the start method.
         */
        launch(args);
    }

}
