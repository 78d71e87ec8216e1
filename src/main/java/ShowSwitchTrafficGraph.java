/*
 * Polls a switch's web server for per-port packet counters and draws them as a scrolling line
 * graph for one port or the sum of all ports, or as bar charts for a whole port group. init reads
 * the applet parameters and sizes the data arrays, and setupConnect takes the server address from
 * the code base. start launches a thread that loops in run(): getEtherDevicePortCounter fetches
 * and parses one XML snapshot, run folds it into data1..data3 for the chosen view, repaint is
 * requested, then the thread sleeps. The counter table, active-port masks and data arrays are
 * written by the poll thread and read by paint on the AWT thread.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Implements Runnable so the applet object is the body of the poll thread that start() creates.
 */
public class ShowSwitchTrafficGraph extends Applet implements Runnable {

	/**
	 * Counts consecutive failed polls. run adds one after each failed poll's one-second sleep and
	 * sets it to 0 after a successful poll's long sleep; paint sets it to 0 when it draws the
	 * error screen.
	 */
	public int Graph_Retry_Time;
	boolean v6Flag = false;
	
	ShowSwitchTrafficGraph theApp;
	/**
	 * The poll thread, or null when none is running. start only creates a thread while this is
	 * null, and stop sets it back to null.
	 */
	Thread theGraph = null;
	
	//graph style 
	static final int LINE_STYLE=0;
	static final int BAR_STYLE = 1;
	/**
	 * A value of 1 selects bar charts; any other value falls to the default branch of paint's
	 * switch and draws the line graph.
	 */
	private int Style;
	/**
	 * Chooses which counters feed the three series: 0 sums tx and rx, 1 is tx only, 2 is rx only,
	 * 3 is error counters.
	 */
	private int PacketCategory;
	
	//Graph parameters
	static final int INTERVAL = 5;		//point interval
	/**
	 * Length of each single-view sample array. When StopIndex reaches MAX_DATA-1, run calls reset
	 * and the graph starts again from an empty window.
	 */
	static final int MAX_DATA = 100000;
	static final int SEND_PORT = 4001;
	
	private int AllPorts;		//Get all port numbers 
	private int AllMegaPorts;		//all port tyep Mega port number
	private int AllGigaPorts;		//all port type  = Giga port number  
	private int AllTrunkPorts;	//all port type  = trunk port number  
	
	/**
	 * Selector codes: 0 sums all ports, 1..AllPorts picks one port by its counter-table key, and
	 * AllPorts+2..AllPorts+4 pick the mega, giga or trunk bar view. The same value is sent to the
	 * server as the port query parameter.
	 */
	private int Port;							//display which port value
	private int ShowAllPorts = 0;				//store all ports setting
	private int ShowMegaPorts = 0;				//store mega ports setting
	private int ShowGigaPorts = 0;				//store giga ports setting
	private int ShowTrunkPorts = 0;				//store trunk ports setting
	
	private int Width;
	private int Height;
    private int StartX;
    private int StartY;
    private int StopX;
    private int StopY;
    
    //Packet numbers
    private int data1[][];
    /**
     * data1, data2 and data3 are the three plotted series. Single views use one row of MAX_DATA
     * time samples. Group views use one row per port with a single slot each, so the row index is
     * the port's position within its group.
     */
    private int data2[][];
    private int data3[][];
    
    /**
     * Samples from StartIndex up to StopIndex (exclusive) form the visible line-graph window. In
     * group views StopIndex acts only as a flag and is set to 1 after the first poll.
     */
    private int StartIndex = 0;
    private int StopIndex = 0;
    
    /**
     * Each frame is drawn here first and then copied to the screen in one drawImage call.
     */
    Image     offscreenImage;
    Graphics  offscreenGraphics;
    
    //roof(maxnum/5)*5
    private int MaxPacketNum;
    
    //====graph connection status defaule===
	private static int PORT_CNT_ERROR = -1;
	private static int PORT_CNT_WAIT = 0;
	private static int PORT_CNT_READY = 1;
	private static int PORT_CNT_SKIP = 2;
	private int portCntState = PORT_CNT_WAIT;
	//====port counteers hash table define === 
	private static Hashtable portCntHashtable = new Hashtable();
    
    //====server connection====
    private String ServerProtocol = null;
	private String ServerPort = null;
	/**
	 * Path of the counter document. Both connection builders append "?port=" plus the selector, so
	 * the server knows which view is asked for.
	 */
	private static String ServerURLTarget = "/xml/portCounter.xml";
	
	//====parameters======
	InetAddress Host = null;
	/**
	 * Only one of Host and Host6 is used when building URLs, chosen by v6Flag, which setupConnect
	 * sets.
	 */
	Inet6Address Host6 = null;
	private String Title;
	private String Axis_X;
	private String Axis_X_Port;
	private String Axis_X_Unicast;
	private String Axis_X_Multicast;
	private String Axis_X_Broadcast;
	private String Axis_X_TxError;
	private String Axis_X_RxError;
	private String Axis_Y;
	
	private int portactive = 0;						//get port active marks
	/**
	 * Bit i of portactiveLow marks zero-based port index i as active. The XML handler fills both
	 * masks from the Info element, and paint turns them into the Activate*Port lists.
	 */
	private int portactiveLow = 0;					//get low port active
	private int portactiveHigh = 0;					//get high port active 	
	
	/**
	 * These counts are recomputed from zero on every paint and give the number of bars and labels
	 * drawn in each group view.
	 */
	private int Exist_PORT_MEGA_NUM = 0;				//real exist mega port number
	private int Exist_PORT_GIGA_NUM = 0;				//real exist giga port number
	private int Exist_PORT_TRUNK_NUM = 0;				//real exist trunk port number
	
	private String PortName[];						//all Port Names
	/**
	 * A scratch array that paint refills with the names of the active ports in the current group,
	 * in the same order as the bars.
	 */
	private String ActivatePortName[];				//Activate Port Names, if port is closed,port name will be removed.
	
	/**
	 * Each entry holds a zero-based port index in the overall numbering (mega first, then giga,
	 * then trunk). Only the first Exist_PORT_*_NUM entries are meaningful.
	 */
	private int ActivateMegaPort[];				//Activate port, if port is closed,port will be removed.	
	private int ActivateGigaPort[];				//Activate port, if port is closed,port will be removed.
	private int ActivateTrunkPort[];				//Activate port, if port is closed,port will be removed.
	
	//Error Display Parameters
	private Font  ErrorFontStyle;
	/**
	 * Set by run from each poll's result. While it is true, paint leaves the last frame in place
	 * except when it draws the error screen.
	 */
	private boolean ErrorFlags = false;		
	private String ErrorMsg = "Connecting...";
	/**
	 * The poll loop runs while this is 1. stop sets it to 0 and then interrupts the sleep, so the
	 * loop ends at its next check.
	 */
	private int ThreadFlag;
	private int isNomadStyleBackground;
	/**
	 * Applet entry point. Every integer parameter is parsed with Integer.parseInt, so a missing or
	 * non-numeric value makes init throw.
	 */
	public void init(){
		theApp = this;
		// Must be read before setupWindow, which uses it to pick the background colour.
		isNomadStyleBackground = Integer.parseInt(this.getParameter("IS_NOMAD_BACKGROUND_COLOR"));
		setupWindow();
		setupConnect();
		Title = this.getParameter("Title");
		Axis_X = this.getParameter("Axis_X");					//get graph x axis public value
		Axis_X_Port = this.getParameter("Axis_X_Port");		//real port x axis value
		
		Axis_X_Unicast = this.getParameter("Axis_X_Unicast");
		Axis_X_Multicast = this.getParameter("Axis_X_Multicast");
		Axis_X_Broadcast = this.getParameter("Axis_X_Broadcast");
		Axis_X_TxError = this.getParameter("Axis_X_TxError");
		Axis_X_RxError = this.getParameter("Axis_X_RxError");
		
		Axis_Y = this.getParameter("Axis_Y");		//y axis
		Style = Integer.parseInt(this.getParameter("Style"));				//read style
		PacketCategory = Integer.parseInt(this.getParameter("PacketCategory"));		//read packet category: all, tx, rx or errors
		Port = Integer.parseInt(this.getParameter("Port"));					//read port which to be displayed
		AllMegaPorts = Integer.parseInt(this.getParameter("AllMegaPortNums"));			//read how many mega ports
		AllGigaPorts = Integer.parseInt(this.getParameter("AllGigaPortNums"));			//read how many giga ports
		AllTrunkPorts = Integer.parseInt(this.getParameter("AllTrunkPortNums"));			//read how many trunk ports
		
		// Ports are numbered in the order mega, giga, trunk. Run and paint use this to map a group
		// position to a counter-table key.
		AllPorts = AllMegaPorts + AllGigaPorts + AllTrunkPorts;			//compute all types ports
		
		//configure all port parameteres
		ShowAllPorts = AllPorts+1;
		// Selector codes placed just past the port range. For example, with 8 mega, 2 giga and 2
		// trunk ports, AllPorts is 12, so the codes are 13 (all), 14 (mega), 15 (giga) and 16
		// (trunk).
		ShowMegaPorts = AllPorts+2;
		ShowGigaPorts = AllPorts+3;
		ShowTrunkPorts = AllPorts+4;
		
		//dynamical assign memery
		ActivatePortName =  new String[AllPorts];
		// Sized to the full group, because in the worst case every port of the group is active.
		ActivateMegaPort =  new int[AllMegaPorts];
		ActivateGigaPort =  new int[AllGigaPorts];
		ActivateTrunkPort =  new int[AllTrunkPorts];
		PortName =  new String[AllPorts];
		
		int portNo = 0;
		//read all port names
		for(portNo = 0; portNo< AllPorts; portNo++){
			// Names are read from zero-based parameters PortName0, PortName1 and so on, and
			// indexed the same way as the Activate*Port entries.
			String portNameKey = "PortName"+String.valueOf(portNo);
			PortName[portNo] = this.getParameter(portNameKey);
		}
		// A group view needs one value per port, while any other selector needs a time series.
		if(Port == ShowMegaPorts || Port == ShowGigaPorts|| Port == ShowTrunkPorts)
		{
			if(Port == ShowMegaPorts){				//count mega  port number
				PORT_NUM = AllMegaPorts;
			}else if(Port == ShowGigaPorts){		//count giga  port number
				PORT_NUM = AllGigaPorts;
			}else if(Port == ShowTrunkPorts){		//count trunk port number
				PORT_NUM = AllTrunkPorts;
			}
			// In group views each port keeps one slot. reset recomputes PORT_NUM the same
			// way to walk these rows.
			data1 = new int[PORT_NUM][1];
	        data2 = new int[PORT_NUM][1];
	        data3 = new int[PORT_NUM][1]; 
	        StopIndex = 0;
	        StartIndex = 0;
		}else{		//single port
			// Java zero-fills new arrays, which the += accumulation in run relies on for every
			// sample slot.
			data1 = new int[1][MAX_DATA];
	        data2 = new int[1][MAX_DATA];
	        data3 = new int[1][MAX_DATA];
		}
	}
	
	private int PORT_NUM = 0;
	/**
	 * Builds, but does not yet open, the GET request. It returns null when PROTOCOL or SERVERPORT
	 * is missing or when building the URL fails; for example, a null Host6 throws inside the try
	 * and ends up as a null return.
	 */
	private HttpURLConnection createHttpURLConnection(){
		HttpURLConnection httpURLConnection = null;
		
		
		System.out.println("----- createHttpURLConnection -----");
		if(ServerProtocol != null && ServerPort != null){
			try{
				URL url = null;
				// An IPv6 literal must be wrapped in brackets in a URL so its colons are not read
				// as the port separator.
				if(!this.v6Flag){
					url = new URL("http://"+ Host.getHostAddress() + ":" + ServerPort + ServerURLTarget 
							+ "?port="+Port);
	    		}else{
	    			url = new URL("http://["+ Host6.getHostAddress() + "]:" + ServerPort + ServerURLTarget 
							+ "?port="+Port);
	    		}
	        	
	        	// openConnection only creates the connection object; getEtherDevicePortCounter
	        	// calls connect later. The read timeout makes a stalled server fail the poll after
	        	// five seconds.
	        	httpURLConnection = (HttpURLConnection) url.openConnection();
	        	httpURLConnection.setUseCaches(false);
	        	httpURLConnection.setRequestMethod("GET");
	        	//time out set 5000
	        	httpURLConnection.setReadTimeout(5000);
	        	
			}catch(Exception e){
				e.printStackTrace();
				return null;
			}
		}
		return httpURLConnection;
	}	
	
	/**
	 * Same as the HTTP builder but with the https scheme. Certificate and host checks are left to
	 * the platform's default HttpsURLConnection settings.
	 */
	private HttpsURLConnection createHttpsURLConnection(){
		HttpsURLConnection httpsURLConnection = null;
		System.out.println("----- createHttpsURLConnection -----");
		System.out.flush();
		if(ServerProtocol != null && ServerPort != null){
			try{
				URL url = null;
								
				if(!this.v6Flag){
					url = new URL("https://"+ Host.getHostAddress() + ":" + ServerPort + ServerURLTarget 
							+ "?port="+Port);
	    		}else{
	    			url = new URL("https://["+ Host6.getHostAddress() + "]:" + ServerPort + ServerURLTarget 
							+ "?port="+Port);
	    		}
	        	
	        	httpsURLConnection = (HttpsURLConnection) url.openConnection();
	        	httpsURLConnection.setUseCaches(false);
	        	httpsURLConnection.setRequestMethod("GET");
	        	//time out set 5000
	        	httpsURLConnection.setReadTimeout(5000);
	        	
			}catch(Exception e){
				e.printStackTrace();
				return null;
			}
		}
		return httpsURLConnection;
	}
	
	/**
	 * Reads the applet size once. The plot area and the offscreen image are fixed to this size
	 * from then on.
	 */
	private void setupWindow()
    {	
		if (isNomadStyleBackground == 1) {
			this.setBackground(Color.WHITE);
		}else {
			this.setBackground(new Color(204,230,230));
		}
		Width =  this.getSize().width;
		Height = this.getSize().height;
		// Margins leave room for y labels on the left, the Axis_Y caption on top and x labels
		// below. For example, a 450x300 applet plots from x 50..450 and y 35..280.
		StartX =50;		//set drawing area
		StartY = 35;
		StopX = Width;
		StopY = Height - 20;
		//Init the offscreen Image and graphics
		offscreenImage = createImage(Width,Height); 
	    offscreenGraphics = offscreenImage.getGraphics();
	    ErrorFontStyle =  new Font("Times New Roman", Font.PLAIN, 16); 
    }
    
    /**
     * Takes the server host from the code base URL and the protocol and port from parameters, so
     * the counters are fetched from the host the applet came from.
     */
    private void setupConnect(){
		String url = null;
    	String host = null;
		String codeBase = this.getCodeBase().toString();
	    int start=codeBase.indexOf("//");
	    url = codeBase.substring(start+2);
	    host = url.substring(0, url.indexOf("/"));
	    
	    // For an IPv6 code base such as "[fe80::1]:80", splitting on ":" leaves "[", which cannot
	    // be resolved and sends control to the catch below.
	    if(host.contains(":")){
    	    host = host.split(":")[0];
    	}
    	
    	try{
    		Host = InetAddress.getByName(host);
    		v6Flag = false;
    	}catch(UnknownHostException u){
    		System.out.println("Error : " + u.toString());
    		
    		// If the host is IPv6 address. The split above left "[", so the address is taken from
    		// url, which still holds [address] with any port.
    	    start = url.indexOf("[") + 1;
    	    if(start != 0){
    	    	url = url.substring(start);
    	    	host = url.substring(0,url.indexOf("]"));
    	    }
    	    try{
    	    	Host6 = (Inet6Address) Inet6Address.getByName(host);    	    	
            }catch(UnknownHostException u6){
            	System.out.println("Error : " + u6.toString());
            }
    	    // Set even when the IPv6 lookup fails. Host6 then stays null and building the URL
    	    // later fails, so each poll reports an error.
    	    v6Flag = true;
    	}
    	// getEtherDevicePortCounter compares PROTOCOL to http or https, ignoring case, and
    	// SERVERPORT is pasted into the URL as given.
    	ServerProtocol = this.getParameter("PROTOCOL");
        ServerPort = this.getParameter("SERVERPORT");
    }


    /**
     * Clears the counter table and zeroes every slot of the current view, so the next poll starts
     * an empty graph. Both start and run (on overflow) call it.
     */
    public void reset()
    {
    	//Reset all status
    	
    	this.portCntHashtable.clear();
   		// Setting both to 0 empties the line-graph window. In group views, StopIndex 0 also makes
   		// paint skip the bars and makes run poll again quickly.
   		this.StartIndex = 0;
   		this.StopIndex = 0;
   		// PORT_NUM is recomputed the same way init computed it, so this loop walks exactly the
   		// rows init allocated.
   		if(Port == ShowMegaPorts || Port == ShowGigaPorts|| Port == ShowTrunkPorts)
   		{
   			if(Port == ShowMegaPorts){				//count mega  port number
   				PORT_NUM = AllMegaPorts;
   			}else if(Port == ShowGigaPorts){		//count giga  port number
   				PORT_NUM = AllGigaPorts;
   			}else if(Port == ShowTrunkPorts){		//count trunk port number
   				PORT_NUM = AllTrunkPorts;
   			}
   			
   			for(int temp = 0; temp <AllMegaPorts;temp++){
   				ActivateMegaPort[temp] = 0;
   			}
   			for(int temp = 0; temp <AllGigaPorts;temp++){
   				ActivateGigaPort[temp] = 0;
   			}
   			for(int temp = 0; temp <AllTrunkPorts;temp++){
   				ActivateTrunkPort[temp] = 0;
   			}
   			for(int index = 0; index < PORT_NUM; index++){
   				//all packets
   				data1[index][0] = 0;
   		        data2[index][0] = 0;
   		        data3[index][0] = 0;
   			}
   		}else{
   			// Single views clear all MAX_DATA slots, not just the visible window, because run
   			// accumulates into each slot with +=.
   			for(int index = 0; index < MAX_DATA; index++){
   				//all packets
   				data1[0][index] = 0;
   		        data2[0][index] = 0;
   		        data3[0][index] = 0;
   			}
   			
   		}		
    }
    
    /**
     * Applet lifecycle hook. It clears old samples first, so a restart after stop begins a new
     * graph.
     */
    public void start()
    {
    	//Start function
    	reset();
    	if(theGraph == null){
    		ThreadFlag = 1;
    		theGraph = new Thread(this);
    		theGraph.start();
    	}
    }
    
    /**
     * Each cycle runs: poll, fold the counters into the view's arrays, repaint, sleep, then move
     * the window. An exception thrown inside the loop, for example from indexing a missing row,
     * ends the thread.
     */
    public void run()
    {	
        while (ThreadFlag ==1)
        {
        	// A failed poll still runs the folding code below. The cleared or partly filled table
        	// then yields zeros or partial sums for this sample.
        	ErrorFlags = getEtherDevicePortCounter() == -1;
        	if(Port == 0)  //all
    		{
        		// The slot is zeroed before summing, because the loop below adds every port's
        		// counters into it.
        		data1[0][StopIndex] = 0;
    			data2[0][StopIndex] = 0;
    			data3[0][StopIndex] = 0;
    			
    			PortCounterData portCntData = null;
    			// Table keys are one-based port numbers, so index 0 reads key 1. A port absent
    			// from this snapshot is logged and skipped.
    			for(int index=0; index < AllPorts; index++){
    				portCntData = (PortCounterData) portCntHashtable.get(index+1);
    				if(portCntData != null){
    					// Category 0 is tx+rx, 1 is tx, 2 is rx and 3 is errors. In category 3 the
    					// three series are rx CRC errors, rx other errors and tx errors, labelled
    					// RxError, RxError and TxError in paint.
    					switch(PacketCategory){
    	           			case 0: //All
    	           				// Counters are longs from the XML and are narrowed to int here.
    	           				// Values above Integer.MAX_VALUE wrap around.
    	           				data1[0][StopIndex] += (int) (portCntData.txUnicast + portCntData.rxUnicast);
    	   				        data2[0][StopIndex] += (int) (portCntData.txMulticast + portCntData.rxMulticast);
    	   				        data3[0][StopIndex] += (int) (portCntData.txBroadcast + portCntData.rxBroadcast);
    	   				        break;
    	           			case 1: //Tx
    	           				data1[0][StopIndex] += (int) portCntData.txUnicast;
    	   				        data2[0][StopIndex] += (int) portCntData.txMulticast;
    	   				        data3[0][StopIndex] += (int) portCntData.txBroadcast;
    	   				        break;
    	           			case 2: //Rx
    	           				data1[0][StopIndex] += (int) portCntData.rxUnicast;
    	   				        data2[0][StopIndex] += (int) portCntData.rxMulticast;
    	   				        data3[0][StopIndex] += (int) portCntData.rxBroadcast;
    	   				        break;
    	           			case 3: //Errors.
    	   				        data1[0][StopIndex] += (int) portCntData.rxCrcErr;
    	   				        data2[0][StopIndex] += (int) portCntData.rxOtherErr;
    	   				        data3[0][StopIndex] += (int) portCntData.txErr;
    	           			default:
    	           				break;
    	           		}
    				}
    				else{
    					System.err.println("NULL portCntData, index:  " + index);
    				}
        		}
    			System.out.println("data1[0][StopIndex]: " + data1[0][StopIndex]);
    			System.out.println("data2[0][StopIndex]: " + data2[0][StopIndex]);
    			System.out.println("data3[0][StopIndex]: " + data3[0][StopIndex]);
    		}else if(Port == ShowMegaPorts){		//it is Mega port value
    			// Group views overwrite one slot per port with the latest value instead of
    			// appending to a time series. Mega ports use keys 1..AllMegaPorts.
    			PortCounterData portCntData = null;
    			for(int index=0; index < AllMegaPorts; index++){
    				portCntData = (PortCounterData) portCntHashtable.get(index+1);
    				if(portCntData != null){
           				switch(PacketCategory){
           					case 0: //All
           						data1[index][0] = (int) (portCntData.txUnicast + portCntData.rxUnicast);
            					data2[index][0] = (int) (portCntData.txMulticast + portCntData.rxMulticast);
            					data3[index][0] = (int) (portCntData.txBroadcast + portCntData.rxBroadcast);
            					break;
           					case 1: //Tx
           						data1[index][0] = (int) portCntData.txUnicast;
            					data2[index][0] = (int) portCntData.txMulticast;
            					data3[index][0] = (int) portCntData.txBroadcast;
            					break;
           					case 2: //Rx
           						data1[index][0] = (int) portCntData.rxUnicast;
            					data2[index][0] = (int) portCntData.rxMulticast;
            					data3[index][0] = (int) portCntData.rxBroadcast;
            					break;
           					case 3: //Errors.
           						data1[index][0] = (int) portCntData.rxCrcErr;
            					data2[index][0] = (int) portCntData.rxOtherErr;
            					data3[index][0] = (int) portCntData.txErr;
           					default:
           						break;
           				}
    				}
    				else{
    					System.err.println("NULL portCntData, index:  " + index);
    				}
        		}
    		}else if(Port == ShowGigaPorts){		//it is Giga port value
    			PortCounterData portCntData = null;
    			for(int index=0; index < AllGigaPorts; index++){
    				// Giga ports follow the mega ports, so with 8 mega ports giga position 0 reads
    				// key 9.
    				portCntData = (PortCounterData) portCntHashtable.get(AllMegaPorts + index + 1);
    				
    				if(portCntData != null){
           				switch(PacketCategory){
           					case 0: //All
           						data1[index][0] = (int) (portCntData.txUnicast + portCntData.rxUnicast);
            					data2[index][0] = (int) (portCntData.txMulticast + portCntData.rxMulticast);
            					data3[index][0] = (int) (portCntData.txBroadcast + portCntData.rxBroadcast);
            					break;
           					case 1: //Tx
           						data1[index][0] = (int) portCntData.txUnicast;
            					data2[index][0] = (int) portCntData.txMulticast;
            					data3[index][0] = (int) portCntData.txBroadcast;
            					break;
           					case 2: //Rx
           						data1[index][0] = (int) portCntData.rxUnicast;
            					data2[index][0] = (int) portCntData.rxMulticast;
            					data3[index][0] = (int) portCntData.rxBroadcast;
            					break;
           					case 3: //Errors.
           						data1[index][0] = (int) portCntData.rxCrcErr;
            					data2[index][0] = (int) portCntData.rxOtherErr;
            					data3[index][0] = (int) portCntData.txErr;
           					default:
           						break;
           				}
    				}
    				else{
    					System.err.println("NULL portCntData, index:  " + index);
    				}
        		}
    		}else if(Port == ShowTrunkPorts){		//it is Trunk port value
    			PortCounterData portCntData = null;
    			for(int index=0; index < AllTrunkPorts; index++){
    				// Trunk ports follow the mega and giga ports in the table key space.
    				portCntData = (PortCounterData) portCntHashtable.get(AllMegaPorts + AllGigaPorts + index + 1);
    				if(portCntData != null){
    					switch(PacketCategory){
    	           			case 0: //All
    	           				data1[index][0] = (int) (portCntData.txUnicast + portCntData.rxUnicast);
    	   				        data2[index][0] = (int) (portCntData.txMulticast + portCntData.rxMulticast);
    	   				        data3[index][0] = (int) (portCntData.txBroadcast + portCntData.rxBroadcast);
    	   				        break;
    	           			case 1: //Tx
    	           				data1[index][0] = (int) portCntData.txUnicast;
    	   				        data2[index][0] = (int) portCntData.txMulticast;
    	   				        data3[index][0] = (int) portCntData.txBroadcast;
    	   				        break;
    	           			case 2: //Rx
    	           				data1[index][0] = (int) portCntData.rxUnicast;
    	   				        data2[index][0] = (int) portCntData.rxMulticast;
    	   				        data3[index][0] = (int) portCntData.rxBroadcast;
    	   				        break;
    	           			case 3: //Errors.
    	   				        data1[index][0] = (int) portCntData.rxCrcErr;
    	   				        data2[index][0] = (int) portCntData.rxOtherErr;
    	   				        data3[index][0] = (int) portCntData.txErr;
    	           			default:
    	           				break;
    	           		}
    				}
    				else{
    					System.err.println("NULL portCntData, index:  " + index);
    				}
        		}
    		}else if(Port > AllMegaPorts+AllGigaPorts && Port<ShowAllPorts){	//single trunk
    			System.out.println("Single Trunk, Port: " + Port);
    			data1[0][StopIndex] = 0;
    			data2[0][StopIndex] = 0;
    			data3[0][StopIndex] = 0;
    			
    			PortCounterData portCntData = null; 
    			if(true){
    				// Sums every entry present under keys 1..AllPorts. Since the table holds only
    				// what the server returned for this port query, the sum covers the ports in
    				// that reply.
    				for(int index=0; index < AllPorts; index++){
    					portCntData = (PortCounterData) portCntHashtable.get(index+1);
        				if(portCntData != null){    					
        					System.out.println("Single Trunk, Contains index: " + index);
        					switch(PacketCategory){
        	           			case 0: //All
        	           				data1[0][StopIndex] += (int) (portCntData.txUnicast + portCntData.rxUnicast);
        	   				        data2[0][StopIndex] += (int) (portCntData.txMulticast + portCntData.rxMulticast);
        	   				        data3[0][StopIndex] += (int) (portCntData.txBroadcast + portCntData.rxBroadcast);
        	   				        break;
        	           			case 1: //Tx
        	           				data1[0][StopIndex] += (int) portCntData.txUnicast;
        	   				        data2[0][StopIndex] += (int) portCntData.txMulticast;
        	   				        data3[0][StopIndex] += (int) portCntData.txBroadcast;
        	   				        break;
        	           			case 2: //Rx
        	           				data1[0][StopIndex] += (int) portCntData.rxUnicast;
        	   				        data2[0][StopIndex] += (int) portCntData.rxMulticast;
        	   				        data3[0][StopIndex] += (int) portCntData.rxBroadcast;
        	   				        break;
        	           			case 3: //Errors.
        	   				        data1[0][StopIndex] += (int) portCntData.rxCrcErr;
        	   				        data2[0][StopIndex] += (int) portCntData.rxOtherErr;
        	   				        data3[0][StopIndex] += (int) portCntData.txErr;
        	           			default:
        	           				break;
        	           		}
        				}else{
        					System.err.println("Single Trunk NULL portCntData, index:  " + index);
        				}
            		}
    				System.out.println("data1[0][StopIndex]: " + data1[0][StopIndex]);
        			System.out.println("data2[0][StopIndex]: " + data2[0][StopIndex]);
        			System.out.println("data3[0][StopIndex]: " + data3[0][StopIndex]);
    			}
    		}else if(Port < ShowAllPorts){ // single ports
    			// Any remaining selector below ShowAllPorts, that is a mega or giga port number,
    			// reads just its own table entry and adds it into the current slot.
    			PortCounterData portCntData = null; 
    			if(true){
    					portCntData = (PortCounterData) portCntHashtable.get(Port);
        				if(portCntData != null){
        					switch(PacketCategory){
        	           			case 0: //All
        	           				data1[0][StopIndex] += (int) (portCntData.txUnicast + portCntData.rxUnicast);
        	   				        data2[0][StopIndex] += (int) (portCntData.txMulticast + portCntData.rxMulticast);
        	   				        data3[0][StopIndex] += (int) (portCntData.txBroadcast + portCntData.rxBroadcast);
        	   				        break;
        	           			case 1: //Tx
        	           				data1[0][StopIndex] += (int) portCntData.txUnicast;
        	   				        data2[0][StopIndex] += (int) portCntData.txMulticast;
        	   				        data3[0][StopIndex] += (int) portCntData.txBroadcast;
        	   				        break;
        	           			case 2: //Rx
        	           				data1[0][StopIndex] += (int) portCntData.rxUnicast;
        	   				        data2[0][StopIndex] += (int) portCntData.rxMulticast;
        	   				        data3[0][StopIndex] += (int) portCntData.rxBroadcast;
        	   				        break;
        	           			case 3: //Errors.
        	   				        data1[0][StopIndex] += (int) portCntData.rxCrcErr;
        	   				        data2[0][StopIndex] += (int) portCntData.rxOtherErr;
        	   				        data3[0][StopIndex] += (int) portCntData.txErr;
        	           			default:
        	           				break;
        	           		}
        				}else{
        					System.err.println("NULL portCntData, Port:  " + Port);
        				}
    			}
    		}//end calculate portCounter
        	
       		// Asks AWT to call update, and so paint, on its own thread. The drawing may happen
       		// after the sleep below has started.
       		repaint();	//start paint
    		//wait before the next poll
       		try
    		{
    			// Polling speed: quick 100 ms polls until the first samples exist, 1 s retries
    			// after a failure, and 5 s between successful polls. Line views poll quickly until
    			// three samples exist, because paint starts lines two samples into the window.
    			if(Port == ShowMegaPorts || Port == ShowGigaPorts|| Port == ShowTrunkPorts)
    			{
    				if (StopIndex == 0 & !ErrorFlags) {
    		        	Thread.sleep(100);
    		        }else if(ErrorFlags){
    		        	Thread.sleep(1000);
    		        	Graph_Retry_Time++;
    		        } else{
    		        	Thread.sleep(5000);
    		        	Graph_Retry_Time = 0;
    		        } 
    			}else{
    				if (StopIndex <= 2 & !ErrorFlags) {
        	        	Thread.sleep(100);
        	        }else if(ErrorFlags){
        	        	Thread.sleep(1000);
        	        	Graph_Retry_Time++;
        	        } else{
        	        	Thread.sleep(5000);
        	        	Graph_Retry_Time = 0;
        	        } 
    			}
    	        
    	    } catch (InterruptedException e)
    	    {
    	         System.out.println("Error : " + e.toString());
    	    } 
    		// Group views only need StopIndex to turn non-zero once, which tells paint that bar
    		// data has arrived.
    		if(Port == ShowMegaPorts || Port == ShowGigaPorts|| Port == ShowTrunkPorts)
    		{
    			//Nothing to do	. just display   
    			if(StopIndex == 0){
    				StopIndex = 1;
    			}
    		}else{
    	        if (StopIndex < MAX_DATA-1)
    	        {
    	            // The window holds (StopX-StartX)/INTERVAL samples. With a 400-pixel plot that
    	            // is 80: StopIndex grows to 80, then both indices advance together and the
    	            // graph scrolls one point per poll.
    	            if (StopIndex < (StopX-StartX)/INTERVAL)
    	            {
    	                StopIndex++;
    	            } else {
    	                StartIndex++;
    	                StopIndex++;
    	            }
    	        }else
    	        { 
    	            // The array is full, so reset zeroes everything and the next sample lands in
    	            // slot 0.
    	            reset();
    	        }
    		}
        }//end while
        
    } 
    
    
   
    /**
     * Stops the poll loop by clearing ThreadFlag and waking the poll thread, then waits for it to
     * end. The samples and the host stay for the next start().
     */
    public void stop()
    {
    	/* set status */
    	portCntState = PORT_CNT_ERROR;
    	this.portCntHashtable.clear();
    	
    	
    	ThreadFlag = 0;
    	// A reference kept so the loop below can still wait for the thread after theGraph is
    	// cleared.
    	Thread pollThread = theGraph;
    	if (theGraph != null)
		{
    		theGraph.interrupt();	//wake it from its sleep between polls
			theGraph = null;
		}
        
        int counter = 0;
        // Waits up to 30 sleeps of 100 ms, about three seconds, for the poll thread to finish its
        // current cycle, then returns either way.
        while(pollThread != null && pollThread.getState() != Thread.State.TERMINATED){
        	System.out.println("WAIT TO BE TERMINATED");
        	if(counter < 30){
        		try{
					Thread.sleep(100);
					counter++;
				}catch(Exception e){
					break;
				}
        	}else{
        		break;
        	}
        }
    }
    
    /**
     * Draws the whole frame into the offscreen image and copies it to g at the end. It runs on the
     * AWT thread while run may be changing the same arrays.
     */
    public void paint(Graphics g)
    {
    	int barWidth = 10;
        int barMargin = 5;
        Exist_PORT_MEGA_NUM = 0;	//real exist mega port number
		Exist_PORT_GIGA_NUM = 0;	//real exist giga port number
		Exist_PORT_TRUNK_NUM = 0;	//real exist trunk port number
        // Turns the active-port bit masks into index lists per group. For example, mask bits 0 and
        // 2 with 8 mega ports give ActivateMegaPort = {0, 2} and Exist_PORT_MEGA_NUM = 2.
        for(int i=0; i < AllPorts; i++){
        	int isSelectedPort = 0;
			if(i<32){
				if ((portactiveLow >> i & 0x01) == 1) {
					isSelectedPort = 1;
				}
			}else{
				if ((portactiveHigh >> i & 0x01) == 1) {
						isSelectedPort = 1;
				}
			}
			if(isSelectedPort == 1){
				if(i<AllMegaPorts){		//get activate mega ports
					ActivateMegaPort[Exist_PORT_MEGA_NUM] = i;
					Exist_PORT_MEGA_NUM++;
				}
				if(i>=AllMegaPorts && i<(AllMegaPorts+AllGigaPorts)){	//get activate giga ports
					ActivateGigaPort[Exist_PORT_GIGA_NUM] = i;
					Exist_PORT_GIGA_NUM++;
				}
				if(i>=(AllMegaPorts+AllGigaPorts) && i<(AllMegaPorts+AllGigaPorts+AllTrunkPorts)){	//get activate trunk ports
					ActivateTrunkPort[Exist_PORT_TRUNK_NUM] = i;
					Exist_PORT_TRUNK_NUM++;
				}
			}
		}
        int graphWxpx;
        int graphHxpx;
        // Both branches compute the same plot size, the plot area without its margins.
        if(Style==BAR_STYLE){
            graphWxpx = (StopX-StartX);
            graphHxpx = (StopY-StartY);
        }else{
            graphWxpx = (StopX-StartX);
            graphHxpx = (StopY-StartY);
        }
        
        // On failure, the error screen replaces the graph only when paint finds the retry count at
        // 3, and then sets the count back to 0. At other times the previous offscreen frame is
        // shown again unchanged.
        if(ErrorFlags){
        	if(Graph_Retry_Time == 3){
        		if (isNomadStyleBackground == 1) {
        			offscreenGraphics.setColor(Color.WHITE);
        		}else {
        			offscreenGraphics.setColor(new Color(204,230,230));
        		}
                offscreenGraphics.fillRect(0, 0, Width, Height);
                offscreenGraphics.setFont(ErrorFontStyle);
                FontMetrics fmetrics = offscreenGraphics.getFontMetrics(ErrorFontStyle);
                offscreenGraphics.setColor(Color.red);
                offscreenGraphics.drawString(ErrorMsg,Width/2-fmetrics.stringWidth(ErrorMsg)/2,
						Height/2-fmetrics.getHeight()/2);
                Graph_Retry_Time = 0;
        	}
        }else{
            // On success the whole image is cleared to the background, so nothing from the last
            // frame or the error screen is left.
            offscreenGraphics.setColor(isNomadStyleBackground == 1 ? Color.WHITE : new Color(204,230,230));
            offscreenGraphics.fillRect(0, 0, Width, Height);
            
            
            offscreenGraphics.setColor(Color.black);
            if(Style==BAR_STYLE){
                // Black plot area with four horizontal grid lines at each fifth of its height;
                // these match the y labels drawn later.
                offscreenGraphics.fillRect(StartX, StartY, StopX-StartX, StopY-StartY);
                offscreenGraphics.setColor(new Color(0,130,66));
                for (int i = 1; i <=4; i++)
                {   
                    offscreenGraphics.drawLine(StartX, StopY-graphHxpx/5*i, 
                    	StopX, StopY-graphHxpx/5*i);
                }
            }else{
                 offscreenGraphics.fillRect(StartX, StartY, StopX-StartX, StopY-StartY);
                 offscreenGraphics.setColor(new Color(0,130,66));
                 for (int i = 1; i <=4; i++)
                 {   
                	 offscreenGraphics.drawLine(StartX, StopY-graphHxpx/5*i, 
                	 	StopX-1, StopY-graphHxpx/5*i);
                 }
            }
                        
            Font fontB = new Font("TimesRoman", Font.BOLD, 12); 
            offscreenGraphics.setFont(fontB);
            FontMetrics  fm = offscreenGraphics.getFontMetrics(fontB);
            offscreenGraphics.setColor(Color.black);
            
            Font font = new Font("TimesRoman", Font.PLAIN, 12);
            offscreenGraphics.setFont(font);
            fm = offscreenGraphics.getFontMetrics(font);
            offscreenGraphics.drawString(Axis_Y,0,StartY - 15);
            String str1,str2,str3;
            // Categories 0 to 2 label the three series as unicast, multicast and broadcast.
            // Category 3 labels the two rx error series with the rx error label and the third
            // series, tx errors, with the tx error label.
            if(PacketCategory < 3){
            	str1 = Axis_X_Unicast;
            	str2 = Axis_X_Multicast;
            	str3 = Axis_X_Broadcast;
            }else{
            	str1 = Axis_X_RxError;
            	str2 = Axis_X_RxError;
            	str3 = Axis_X_TxError;
            }
            // Series legend under the plot: first series at the left, second centred, third at the
            // right. Bar style shifts the first two a little to the left.
            if(Style==BAR_STYLE){
            	offscreenGraphics.setColor(new Color(40,148,255));
                offscreenGraphics.drawString(str1, StartX-15,StopY +20);
                offscreenGraphics.setColor(Color.red);
                offscreenGraphics.drawString(str2, StartX + graphWxpx/2 - fm.stringWidth(str2)/2 - 20,StopY +20); 
                offscreenGraphics.setColor(new Color(255,153,0));
                offscreenGraphics.drawString(str3, StartX + graphWxpx - fm.stringWidth(str3) - 50 +5,StopY +20);
            }else{
            	offscreenGraphics.setColor(new Color(40,148,255));
                offscreenGraphics.drawString(str1, StartX-5,StopY +20);
                offscreenGraphics.setColor(Color.red);
                offscreenGraphics.drawString(str2, StartX + graphWxpx/2 - fm.stringWidth(str2)/2,StopY +20); 
                offscreenGraphics.setColor(new Color(255,153,0));
                offscreenGraphics.drawString(str3, StartX + graphWxpx - fm.stringWidth(str3) - 50 +5,StopY +20);
            }
            
            offscreenGraphics.setColor(Color.black);
            if(Style==BAR_STYLE){
            	// Port names are centred under each group of bars; interval is the plot width
            	// split evenly across the active ports.
            	if(Port == ShowMegaPorts && Exist_PORT_MEGA_NUM > 0){
	                int interval = 0;
	                interval = (StopX-StartX)/Exist_PORT_MEGA_NUM;
	                for(int i = 0; i < Exist_PORT_MEGA_NUM; i++){
	                	ActivatePortName[i] = PortName[ActivateMegaPort[i]];
	                	offscreenGraphics.drawString(ActivatePortName[i], 
	                    		StartX + interval/2 + i*interval - 
	                    		fm.stringWidth(ActivatePortName[i]) / 2, StopY + 10);
	                }
                    offscreenGraphics.drawString(Axis_X_Port, StartX-30, StopY + 10);
                }
            	if( Port == ShowGigaPorts && Exist_PORT_GIGA_NUM > 0){
	                int interval = 0;
	                try{
	                	interval = (StopX-StartX)/Exist_PORT_GIGA_NUM;
	                }catch(Exception e){
	                }
	                for(int i = 0; i < Exist_PORT_GIGA_NUM; i++){
	                	ActivatePortName[i] = PortName[ActivateGigaPort[i]];
	                	offscreenGraphics.drawString(ActivatePortName[i], 
	                    		StartX + interval/2 + i*interval - 
	                    		fm.stringWidth(ActivatePortName[i]) / 2, StopY + 10);
	                }
                    offscreenGraphics.drawString(Axis_X_Port, StartX-30, StopY + 10);
                }
            	if( Port == ShowTrunkPorts && Exist_PORT_TRUNK_NUM > 0){
	                int interval = 0;
	                try{
	                	interval = (StopX-StartX)/Exist_PORT_TRUNK_NUM;
	                }catch(Exception e){
	                }
	                for(int i = 0; i < Exist_PORT_TRUNK_NUM; i++){
	                	ActivatePortName[i] = PortName[ActivateTrunkPort[i]];
	                	offscreenGraphics.drawString(ActivatePortName[i], 
	                    		StartX + interval/2 + i*interval - 
	                    		fm.stringWidth(ActivatePortName[i]) / 2, StopY + 10);
	                }
                    offscreenGraphics.drawString(Axis_X_Port, StartX-30, StopY + 10);
                }
            }else{
            	offscreenGraphics.drawString(Axis_X, StopX-30,StopY +20);

            }
                
            int tempData = 0;
            int maxData = 0;
            switch(Style)
            {
            default:         	
            {	        
                // Vertical grid lines every INTERVAL pixels, one per sample position in the
                // window.
                for (int i = 1; i <= (StopX-StartX) / INTERVAL; i++) 
                {  	
                    offscreenGraphics.setColor(new Color(0,130,66));
                    offscreenGraphics.drawLine(StartX + i * INTERVAL, StartY, 
                    	StartX + i * INTERVAL, StopY-1);
                }   
                	
                maxData = 0;   
                // The scale follows only the samples in the visible window, so the y axis rescales
                // as peaks scroll in and out.
                for(int i = StartIndex;i < StopIndex;i++)
               	{
                	maxData = (maxData > data1[0][i])? maxData:data1[0][i];
                    maxData = (maxData > data2[0][i])? maxData:data2[0][i];
                    maxData = (maxData > data3[0][i])? maxData:data3[0][i];
               	}

                // Rounds the top of the scale up to a multiple of 5. For example, 23 becomes 25,
                // so the labels read 0, 5, 10, 15, 20, 25. A peak from 1 to 9 becomes 10.
                if(maxData >= 10){
                    maxData = (int)Math.ceil(maxData/5.0)*5;
                }
                if(maxData < 10 &&  maxData>0){
                    maxData = 10;
                }
                // Pixels per packet. For example, a 245-pixel plot with a top of 25 gives 9.8.
                // With no data the factor is 0.9, which is harmless because every value is 0.
                double k = maxData>0?graphHxpx/(double)maxData:0.9;
                tempData = maxData/5;
                offscreenGraphics.setColor(Color.black);
                for (int i = 0; i <=5; i++) 
                {   
	                // Six y labels, from 0 to the rounded maximum, each placed at its grid line.
	                offscreenGraphics.drawString(String.valueOf(i*tempData), StartX-fm.stringWidth(String.valueOf(i*tempData))-2,StopY-graphHxpx/5*i+fm.getHeight()/2 -7); 
                }
                if (StopIndex > 1) {
                    // Point j of the window is drawn at StartX + j*INTERVAL. Segments join sample
                    // i-1 to sample i, starting at i = StartIndex+2, and each series is drawn in
                    // its legend colour.
                    for(int i = StartIndex+2,j = 0;i < StopIndex;i++,j++)
                    {
	                    offscreenGraphics.setColor(new Color(40,148,255));
	                    offscreenGraphics.drawLine(StartX + j * INTERVAL, 
	                    		StopY - (int)(k * data1[0][i-1]), 
	                    		StartX + (j + 1) * INTERVAL, StopY - (int)(k * data1[0][i]));
	                    offscreenGraphics.setColor(Color.red);
	                    offscreenGraphics.drawLine(StartX + j * INTERVAL, StopY - (int)(k * data2[0][i-1]), 
	                    		StartX + (j + 1) * INTERVAL, StopY - (int)(k * data2[0][i]));
	                    offscreenGraphics.setColor(new Color(255,153,0));
	                    offscreenGraphics.drawLine(StartX + j * INTERVAL, StopY - (int)(k * data3[0][i-1]), 
	                    		StartX + (j + 1) * INTERVAL, StopY - (int)(k * data3[0][i]));
                    	    
	                    offscreenGraphics.setColor(Color.black);
	                    // X labels give the pixel offset plus StartIndex*INTERVAL, so they shift
	                    // as the window scrolls. For example, a 400-pixel plot gives steps of 95.
	                    tempData = (StopX-StartX-20)/4;
	                    for (int k1 = 0; k1 <=4; k1++) 
	                    {  
	                        offscreenGraphics.drawString(String.valueOf(tempData*k1 + StartIndex*INTERVAL), 
	                        		StartX + tempData*k1, StopY +10);
	                    }
                    }
                }
            }
    	    break;
            case BAR_STYLE:
            {
            	int interval = 0;
            	// Bars are drawn only for the group the selector names and only when at least one
            	// port in it is active; otherwise just the empty grid shows.
            	if (Port == ShowMegaPorts && Exist_PORT_MEGA_NUM > 0){
            		maxData = 0;
            		// The scale uses the maximum over every port row of the group, active or not.
            		if(StopIndex>=1){	//if more data arrived
            			for(int i = 0; i < AllMegaPorts; i++){
                			maxData = (maxData > data1[i][0])? maxData:data1[i][0];
                			maxData = (maxData > data2[i][0])? maxData:data2[i][0];
               				maxData = (maxData > data3[i][0])? maxData:data3[i][0];
                		}
            		}
	                if(maxData >= 10){
	                    maxData = (int)Math.ceil(maxData/5.0)*5;
	                }
	                if(maxData < 10 && maxData>0){
	                    maxData = 10;
	                }
	                double kBar = maxData>0?graphHxpx/(double)maxData:0.9;
	                tempData = maxData/5;
	                offscreenGraphics.setColor(Color.black);
	                for (int i = 0; i <=5; i++) 
	                { 
		                offscreenGraphics.drawString(String.valueOf(i*tempData), 
		                		StartX-fm.stringWidth(String.valueOf(i*tempData)),
		                		StopY-graphHxpx/5*i +fm.getHeight()/2 -7); 
	                }	     
	                interval = (StopX-StartX)/Exist_PORT_MEGA_NUM;
	                if(StopIndex >= 1){
	                	// With fewer than 10 active ports the bars widen to fill the space. For
	                	// example, 400 pixels for 4 ports gives (100 - 20) / 3 = 26 pixels per
	                	// bar. With 10 or more ports each bar stays 10 pixels wide.
	                	if(Exist_PORT_MEGA_NUM < 10){
	                		barWidth = ((StopX-StartX)/Exist_PORT_MEGA_NUM - barMargin*4)/3;
	                	}
		                for(int i=0; i < Exist_PORT_MEGA_NUM; i++)
			            {
		                	// Three bars per port, separated by barMargin, each running from the
		                	// scaled value down to the baseline StopY.
		                	draw3DBar(StartX + i * interval + barMargin, 
			                	        StopY - (int)(kBar * data1[ActivateMegaPort[i]][0]), 
			                	        StartX + i * interval + barMargin+ barWidth, StopY, 3,3,new Color(40,148,255),
			                	        Color.yellow);
			                draw3DBar(StartX + i * interval + 2*barMargin + barWidth, 
			                	        StopY - (int)(kBar * data2[ActivateMegaPort[i]][0]), 
			                	        StartX + i * interval + 2*(barMargin + barWidth), StopY, 3,3,Color.red,Color.yellow);
			                draw3DBar(StartX + i * interval + 3*barMargin + 2*barWidth,  
			                		    StopY - (int)(kBar * data3[ActivateMegaPort[i]][0]), 
			                		    StartX + i * interval + 3*(barMargin + barWidth), StopY, 3,3,new Color(255,153,0),
			                		    Color.yellow);
			            }
	                }
            	}else if(Port == ShowGigaPorts && Exist_PORT_GIGA_NUM > 0){
            		maxData = 0;
            		if(StopIndex>=1){	//if more data arrived
            			for(int i = 0; i < AllGigaPorts; i++){
                			maxData = (maxData > data1[i][0])? maxData:data1[i][0];
                			maxData = (maxData > data2[i][0])? maxData:data2[i][0];
               				maxData = (maxData > data3[i][0])? maxData:data3[i][0];
                		}
            		}
	                if(maxData >= 10){
	                    maxData = (int)Math.ceil(maxData/5.0)*5;
	                }
	                if(maxData < 10 && maxData>0){
	                    maxData = 10;
	                }
	                double kBar = maxData>0?graphHxpx/(double)maxData:0.9;
	                tempData = maxData/5;
	                offscreenGraphics.setColor(Color.black);
	                for (int i = 0; i <=5; i++) 
	                { 
		                offscreenGraphics.drawString(String.valueOf(i*tempData), 
		                		StartX-fm.stringWidth(String.valueOf(i*tempData)),
		                		StopY-graphHxpx/5*i +fm.getHeight()/2 -7); 
	                }	
	                try{
	                	interval = (StopX-StartX)/Exist_PORT_GIGA_NUM;
	                }catch(Exception e){
	                }
	                if(StopIndex >= 1){
	                	if(Exist_PORT_GIGA_NUM < 10){
	                		barWidth = ((StopX-StartX)/Exist_PORT_GIGA_NUM - barMargin*4)/3;
	                	}
		                for(int i=0; i < Exist_PORT_GIGA_NUM; i++)
			            {
		                	// Giga indices count from the end of the mega range, so subtracting
		                	// AllMegaPorts gives the row in the giga data arrays.
		                	draw3DBar(StartX + i * interval + barMargin , 
			                	        StopY - (int)(kBar * data1[ActivateGigaPort[i]-AllMegaPorts][0]), 
			                	        StartX + i * interval + barMargin + barWidth, StopY, 3,3,new Color(40,148,255),
			                	        Color.yellow);
			                draw3DBar(StartX + i * interval + 2*barMargin +  barWidth,  
			                	        StopY - (int)(kBar * data2[ActivateGigaPort[i]-AllMegaPorts][0]), 
			                	        StartX + i * interval + 2*(barMargin + barWidth), StopY, 3,3,Color.red,Color.yellow);
			                draw3DBar(StartX + i * interval + 3*barMargin +2*barWidth,  
			                		    StopY - (int)(kBar * data3[ActivateGigaPort[i]-AllMegaPorts][0]), 
			                		    StartX + i * interval + 3*(barMargin + barWidth), StopY, 3,3,new Color(255,153,0),
			                		    Color.yellow);
			            }
	                }
            	}else if(Port == ShowTrunkPorts && Exist_PORT_TRUNK_NUM > 0){
            		maxData = 0;
            		if(StopIndex>=1){	//if more data arrived
            			for(int i = 0; i < AllTrunkPorts; i++){
                			maxData = (maxData > data1[i][0])? maxData:data1[i][0];
                			maxData = (maxData > data2[i][0])? maxData:data2[i][0];
               				maxData = (maxData > data3[i][0])? maxData:data3[i][0];
                		}
            		}
	                if(maxData >= 10){
	                    maxData = (int)Math.ceil(maxData/5.0)*5;
	                }
	                if(maxData < 10 && maxData>0){
	                    maxData = 10;
	                }
	                double kBar = maxData>0?graphHxpx/(double)maxData:0.9;
	                tempData = maxData/5;
	                offscreenGraphics.setColor(Color.black);
	                for (int i = 0; i <=5; i++) 
	                { 
		                offscreenGraphics.drawString(String.valueOf(i*tempData), 
		                		StartX-fm.stringWidth(String.valueOf(i*tempData)),
		                		StopY-graphHxpx/5*i +fm.getHeight()/2 -7); 
	                }	
	                try{
	                	interval = (StopX-StartX)/Exist_PORT_TRUNK_NUM;
	                }catch(Exception e){
	                }
	                if(StopIndex >= 1){
	                	if(Exist_PORT_TRUNK_NUM < 10){
	                		barWidth = ((StopX-StartX)/Exist_PORT_TRUNK_NUM - barMargin*4)/3;
	                	}
		                for(int i=0; i < Exist_PORT_TRUNK_NUM; i++)
			            {
		                	// Trunk indices come after mega and giga, so both counts are
		                	// subtracted to get the trunk row.
		                	draw3DBar(StartX + i * interval + barMargin , 
			                	        StopY - (int)(kBar * data1[ActivateTrunkPort[i]-AllMegaPorts-AllGigaPorts][0]), 
			                	        StartX + i * interval + barMargin + barWidth, StopY, 3,3,new Color(40,148,255),
			                	        Color.yellow);
			                draw3DBar(StartX + i * interval + 2*barMargin +  barWidth,  
			                	        StopY - (int)(kBar * data2[ActivateTrunkPort[i]-AllMegaPorts-AllGigaPorts][0]), 
			                	        StartX + i * interval + 2*(barMargin + barWidth), StopY, 3,3,Color.red,Color.yellow);
			                draw3DBar(StartX + i * interval + 3*barMargin +2*barWidth,  
			                		    StopY - (int)(kBar * data3[ActivateTrunkPort[i]-AllMegaPorts-AllGigaPorts][0]), 
			                		    StartX + i * interval + 3*(barMargin + barWidth), StopY, 3,3,new Color(255,153,0),
			                		    Color.yellow);
			            }
	                }
            	}
            }
            break;
            }//end switch
        }// end else
        // Copying the finished offscreen frame in one call avoids showing a half-drawn graph.
        g.drawImage(offscreenImage, 0, 0, this); 
    }	
    //implement update function then can't get flashing
    public void update(Graphics g)
    {
        // Calls paint directly instead of using the default update, which clears the applet first.
        // The full offscreen redraw then replaces the old frame without a blank flash.
        paint(g);
    }
    
    /**
     * Fills a plain rectangle in bodyColor from (x1, y1) to (x2, y2). A value of zero gives y1
     * equal to y2 and no visible bar. The other parameters do not change what is drawn.
     */
    private void draw3DBar(int x1, int y1, int x2, int y2, 
                               int gradientHeight, int firstGapX, 
                               Color bodyColor, Color interiorColor)
    {
        offscreenGraphics.setColor(bodyColor);
        offscreenGraphics.fillRect(x1, y1, x2-x1, y2-y1);
    }
    
    /**
     * One port's counters from a single snapshot, keyed in the table by index.
     */
    private class PortCounterData{
		int index; 
		long txUnicast; 
		long txBroadcast;
		long txMulticast;
		long txTotal;
		long rxUnicast;
		long rxBroadcast;
		long rxMulticast;
		long rxTotal;
		
		long rxCrcErr; 
		long rxOtherErr; 
		long txErr;
	}
	
    /**
     * SAX handler that reads everything from element attributes. It writes to the outer applet's
     * static table and mask fields.
     */
    private class PortCounterHandler extends DefaultHandler{
		private PortCounterData portCntData = null;
	    private String currentQName = null;
	    
		public PortCounterHandler() {
		}
		
		private String[] XMLTagArray = {"Index", "TXUnicast", "TXBroadcast", "TXMulticast", "TXPacket",
				"RXUnicast", "RXBroadcast", "RXMulticast", "RXPacket", "RXCrcErrors", "RXOtherErrors",
				"TXErrors", "PortActiveLow", "PortActiveHigh" };
		private ArrayList XMLTagArrayList = new ArrayList(Arrays.asList(XMLTagArray));

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			
			currentQName =null;
			
			// The Info element carries the active-port masks. A non-numeric value throws
			// NumberFormatException, which fails the whole parse.
			if(qName.equals("Info")){
				for (int i = 0; i < attributes.getLength(); i++) {
					if (attributes.getQName(i).equals("PortActiveLow")) {
						portactiveLow = Integer.parseInt(attributes.getValue(i));
						 
					}else if (attributes.getQName(i).equals("PortActiveHigh")) {
						portactiveHigh = Integer.parseInt(attributes.getValue(i));
					 
					}
				}
				return;
			}
			
			// The Index attribute must be reported before the counter attributes. Counters seen
			// earlier go into the previous entry, or throw on the first Port element because no
			// entry exists yet.
			if(qName.equals("Port")){
				for(int i = 0; i<attributes.getLength(); i++){
					if (attributes.getQName(i).equals("Index")) {
						portCntData = new PortCounterData();
								
						portCntData.index =  Integer.parseInt(attributes.getValue(i));
						// Stored as soon as Index is read, so the counter attributes that follow
						// are set on the object already in the table.
						portCntHashtable.put(portCntData.index, portCntData);						
					}else if (attributes.getQName(i).equals("TXUnicast")) {
						portCntData.txUnicast = Long.parseLong(attributes.getValue(i));
					}else if (attributes.getQName(i).equals("TXBroadcast")) {
						portCntData.txBroadcast = Long.parseLong(attributes.getValue(i));
					}else if (attributes.getQName(i).equals("TXMulticast")) {
						portCntData.txMulticast = Long.parseLong(attributes.getValue(i));
					}else if (attributes.getQName(i).equals("TXPacket")) {
						portCntData.txTotal = Long.parseLong(attributes.getValue(i));
					}else if (attributes.getQName(i).equals("RXUnicast")) {
						portCntData.rxUnicast = Long.parseLong(attributes.getValue(i));
					}else if (attributes.getQName(i).equals("RXBroadcast")) {
						portCntData.rxBroadcast = Long.parseLong(attributes.getValue(i));
					}else if (attributes.getQName(i).equals("RXMulticast")) {
						portCntData.rxMulticast = Long.parseLong(attributes.getValue(i));
					}else if (attributes.getQName(i).equals("RXPacket")) {
						portCntData.rxTotal = Long.parseLong(attributes.getValue(i));
					}else if (attributes.getQName(i).equals("RXCrcErrors")) {
						portCntData.rxCrcErr = Long.parseLong(attributes.getValue(i));
					}else if (attributes.getQName(i).equals("RXOtherErrors")) {
						portCntData.rxOtherErr = Long.parseLong(attributes.getValue(i));
					}else if (attributes.getQName(i).equals("TXErrors")) {
						portCntData.txErr = Long.parseLong(attributes.getValue(i));
					}
				}
			}
		}

		/**
		 * Text content is ignored, because all values arrive as attributes.
		 */
		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
		}
		
	}
	
	/**
	 * Fetches one counter snapshot and parses it into portCntHashtable and the active-port masks.
	 * Returns 0 on success and -1 when no connection could be made, when the request or read
	 * fails, or when parsing fails. run() sets ErrorFlags from the result, which shows the error
	 * screen.
	 */
	private int getEtherDevicePortCounter(){
		int exitCode = 0;
		
		HttpURLConnection httpURLConnection = null;
		HttpsURLConnection httpsURLConnection = null;
		
		// A missing PROTOCOL, or any value other than http or https, in any case, creates no
		// connection and returns -1.
		if("http".equalsIgnoreCase(ServerProtocol)){
			httpURLConnection = this.createHttpURLConnection();
		}else if("https".equalsIgnoreCase(ServerProtocol)){
			httpsURLConnection = this.createHttpsURLConnection();
		}

		// If the chosen builder returned null, control goes to the else branch at the end and the
		// poll counts as a failure.
		if(httpURLConnection != null || httpsURLConnection != null){
			
			DataInputStream dis = null;
			ByteArrayOutputStream bos = null;
			String portCountersXML = null;
			
			try{
				if(httpURLConnection != null){
					httpURLConnection.connect();
		        	int responseCode = httpURLConnection.getResponseCode();
			        // A non-200 code is only logged. For error codes, HttpURLConnection's
			        // getInputStream throws, and the catch below turns that into -1.
			        if(responseCode != HttpURLConnection.HTTP_OK) {
			        	System.err.println("Http Error: " + responseCode);
			        }
			        dis = new DataInputStream(httpURLConnection.getInputStream());
				}
				else if(httpsURLConnection != null){
					httpsURLConnection.connect();
		        	int responseCode = httpsURLConnection.getResponseCode();
			        if(responseCode != HttpURLConnection.HTTP_OK) {

			        	System.err.println("Http Error: " + responseCode);
			        }

			        dis = new DataInputStream(httpsURLConnection.getInputStream());
				}
				
				//read the stream
				byte[] dataBuffer = new byte[1024];
				int length = 0;
				
				bos = new ByteArrayOutputStream();
				// Reads until read returns -1 at end of stream. A read of 0 bytes just repeats the
				// loop.
				while (length >= 0) {
					length = dis.read(dataBuffer);
					if (length > 0) {
						bos.write(dataBuffer, 0, length);
					}
				}
				dis.close();
				if(httpURLConnection != null){
					httpURLConnection.disconnect();
				}
				else if(httpsURLConnection != null){
					httpsURLConnection.disconnect();
				}
				
				// Decodes the bytes with the platform's default charset.
				portCountersXML = bos.toString();
			}catch(Exception e){
				e.printStackTrace();
				// The stream and connection are closed here too, and the method returns early, so
				// the previous table contents stay for run to read.
				exitCode = -1;
				
				try {
					if(dis != null){
						dis.close();
					}
					if(httpURLConnection != null){
						httpURLConnection.disconnect();
					}
					else if(httpsURLConnection != null){
						httpsURLConnection.disconnect();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				return exitCode;
			}
				
			
			//parse
			if(portCountersXML != null){
				try{
					StringReader sr = new StringReader(portCountersXML);
					InputSource inputSource = new InputSource(sr);

					// Cleared just before parsing, so the table holds only this snapshot. If
					// parsing fails midway, the entries read so far remain.
					portCntHashtable.clear();
					SAXParserFactory spf = SAXParserFactory.newInstance();
					// With external general and parameter entities turned off, the parser does not
					// load outside resources named in the document.
					spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			        SAXParser parser = spf.newSAXParser();
					// The handler fills portCntHashtable and the active masks as a side effect.
					// Any parse or number error makes this poll return -1.
					parser.parse(inputSource, new PortCounterHandler());
				}catch(Exception e){
					e.printStackTrace();
					exitCode = -1;
				}
				
			}
		}
		
		else{
			System.err.println("NULL ServerURLConnection!");
			exitCode = -1;
		}
		
		return exitCode;
	}
}
