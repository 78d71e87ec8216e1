/*
 * A browser's part for ShowSwitchTrafficGraph, now that no browser or appletviewer runs applets:
 *
 * java -cp target/classes example/AppletHost.java CODEBASE_URL example/graph.properties
 *
 * The properties file holds width, height and the page's applet parameters; CODEBASE_URL is the
 * address the page came from, such as http://127.0.0.1:8080/. Iconifying the window stops the
 * applet and restoring it starts it again; closing it stops and destroys it.
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileReader;
import java.net.URL;
import java.util.Properties;

public class AppletHost {

	public static void main(String[] args) throws Exception {
		URL codeBase = new URL(args[0]);
		Properties page = new Properties();
		try(FileReader in = new FileReader(args[1])){
			page.load(in);
		}
		ShowSwitchTrafficGraph applet = new ShowSwitchTrafficGraph();
		applet.setStub(new AppletStub(){
			public boolean isActive(){ return true; }
			public URL getDocumentBase(){ return codeBase; }
			public URL getCodeBase(){ return codeBase; }
			public String getParameter(String name){ return page.getProperty(name); }
			public AppletContext getAppletContext(){ return null; }
			public void appletResize(int width, int height){ }
		});
		Frame frame = new Frame(page.getProperty("Title", "ShowSwitchTrafficGraph"));
		applet.setPreferredSize(new Dimension(Integer.parseInt(page.getProperty("width")),
				Integer.parseInt(page.getProperty("height"))));
		frame.add(applet);
		frame.pack();		//sized and displayable before init()
		frame.addWindowListener(new WindowAdapter(){
			public void windowIconified(WindowEvent e){ applet.stop(); }
			public void windowDeiconified(WindowEvent e){ applet.start(); }
			public void windowClosing(WindowEvent e){
				applet.stop();
				applet.destroy();
				System.exit(0);
			}
		});
		applet.setVisible(false);	//as browsers did: hidden until init() is done
		applet.init();
		applet.setVisible(true);
		frame.setVisible(true);
		applet.start();
	}
}
