/*
 * Bridges a remote streaming device to local video, audio and command callbacks, either through a
 * TCP server with UDP broadcast discovery or through a UDP socket registered with a relay host.
 * Start picks the path from udpMode. startTcpService opens the TCP server plus a UDP socket whose
 * thread broadcasts pairing and status JSON. InitUDPService's thread registers with the relay,
 * sends heartbeats and receives packets. Stream bytes from either path go through dataReceived
 * into appendFrameData, which gathers them in frameBuffer and splits them at start markers so
 * flushFrame can hand whole frames to the callbacks; JSON packets on the UDP socket go to
 * cmdReceived, which learns the peer's address and passes the object on.
 */
package com.torsavio.cloud;

import android.os.Build;
import android.os.StrictMode;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.json.JSONObject;

public class StreamServerTunnel extends AbstractObject.ITunnel{

	private NetServer.TCPServer tcpServer = null;
	private TcpListener tcpListener = new TcpListener();
	/**
	 * Passed to NetServer.CreateTCPServer; every constructor overwrites this default.
	 */
	private int maxConnections= 30000;
	/**
	 * Holds the "ip" field of the last JSON given to SendBroadcaseCMD, or an empty string when it
	 * had none.
	 */
	String lastSenderIp ="";
	private boolean pending=false;
	
	//Broardcast
	private String broardcastDomain="255.255.255.255";
	/**
	 * Destination port of every SendBroadcaseCMD packet; two constructors narrow broardcastDomain
	 * to the local address with its last part set to 255.
	 */
	private int 	broardcastPort=31000;
	
	//CallBack 
	private AbstractObject.IVideoDataCallback videoCallback=null;
	private AbstractObject.IAudioDataCallback audioCallback=null;
	/**
	 * Makes OnProbeAudio fire only for the first audio frame; Stop clears it so the next session
	 * reports the format again.
	 */
	private boolean audioProbed=false;

	
	/**
	 * For remote device broardcast 
	 */
	private String ssidName="";
	/**
	 * Once either SSID field is non-empty, the broadcast thread re-sends the SSID command instead
	 * of its status packet, preferring the password when both are set.
	 */
	private String ssidPassword="";
	
	/**
	 * Frame Processing 
	 */
	private byte [] frameBytes=new byte[1024*256*2];
	/**
	 * Both hold 524288 bytes: frameBuffer gathers the current frame and flushFrame copies it into
	 * frameBytes, which the video callback receives and the next flush overwrites.
	 */
	private ByteBuffer frameBuffer = ByteBuffer.allocate(frameBytes.length);
	
	
	/**
	 * UDP Mode 
	 */
	
	private boolean udpMode=false;
	/**
	 * Opened by startTcpService or InitUDPService and closed by Stop; SendBroadcaseCMD and
	 * cmdReceived send through whichever socket the field holds.
	 */
	private DatagramSocket udpSocket=null;
	
	private String remoteIp="";
	/**
	 * Peer learnt from a pair_dev or dev_pair command; until one arrives the port stays 0, so
	 * sendUdp skips the hello and ack replies.
	 */
	private int remotePort=0;
	
	/**
	 * Dual or Mirror mode 
	 */
	private int channel = 0;
	/**
	 * Sent as the "cmd" field of the regular broadcast; the broadcast thread re-reads it and
	 * channel every 100 ms, so the setters change the next announcement without a restart.
	 */
	private String command = "server_ready";
	private int tcpPort = 20001;
	/**
	 * 0 lets DatagramSocket pick a free port; only the first constructor sets another value.
	 */
	private int localUdpPort = 0; //0 : Use none setting
	
	/**
	 * TCP-server mode with a fixed local UDP port. permitAll lets later network calls run on the
	 * calling thread without StrictMode objections. Any exception, such as a local address
	 * splitting into fewer than three parts, is logged and leaves the fields not yet assigned at
	 * their defaults.
	 */
	public StreamServerTunnel(int tcpPort, int localUdpPort, int maxConnections) {
		try{
			//判断广播地址
			String[] localIP=Tools.GetLocalIPv4Address().split("\\.");
			// Example: a local address a.b.c.d gives the broadcast address a.b.c.255.
			this.broardcastDomain=localIP[0]+"."+localIP[1]+"."+localIP[2]+".255";
			this.tcpPort=tcpPort;
			this.localUdpPort=localUdpPort;
			this.maxConnections=maxConnections;
			
			tcpListener.owner=this;
			
			if(Build.VERSION.SDK_INT > 9){
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
				StrictMode.setThreadPolicy(policy);
			}
			
			
			
		}catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());
		}
	}
	

	/**
	 * Same setup as the first constructor, except udpMode comes from the caller and the local UDP
	 * port stays 0.
	 */
	public StreamServerTunnel(int tcpPort, boolean udpMode, int maxConnections) {
		try{
			//判断广播地址
			String[] localIP=Tools.GetLocalIPv4Address().split("\\.");
			this.broardcastDomain=localIP[0]+"."+localIP[1]+"."+localIP[2]+".255";
			
			this.udpMode=udpMode;
			this.tcpPort=tcpPort;
			this.maxConnections=maxConnections;
			
			tcpListener.owner=this;
			
			if(Build.VERSION.SDK_INT > 9){
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
				StrictMode.setThreadPolicy(policy);
			}
			
			
			
		}catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());
		}
	}

	/**
	 * Relay host and port can come from the relay.host and relay.port system properties; the
	 * relay-host constructor replaces the host.
	 */
	private String serverHost=System.getProperty("relay.host", "www.stream-relay.example");
	private String serverIp="";
	private int serverPort=Integer.getInteger("relay.port", 30001);
	public StreamServerTunnel(String serverHost, int tcpPort, int maxConnections) {
		try{
			this.udpMode=true;
			this.tcpPort=tcpPort;
			this.maxConnections=maxConnections;
			
			tcpListener.owner=this;
			
			if(Build.VERSION.SDK_INT > 9){
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
				StrictMode.setThreadPolicy(policy);
			}
			
			if(this.udpMode){
				this.serverHost=serverHost;
				InetAddress[] addresses =  InetAddress.getAllByName(this.serverHost);
				this.serverIp= addresses[0].getHostAddress();
				
				Tools.Log.Print(2,"Resloved Server IP : "+this.serverIp);
			}
			
		}catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());
		}
	}
	
	/**
	 * Start tcp listen
	 */
	private void startTcpService(){
		try{
			// tcpListener's OnSocketData forwards received TCP data to dataReceived.
			this.tcpServer=NetServer.CreateTCPServer(this.tcpPort, this.maxConnections, this.tcpListener);
			this.tcpServer.run();
			
			// The socket is bound before Start returns, so that Stop closes it; the thread keeps to
			// this server and socket, so it ends with them even when a later Start opens others.
			final NetServer.TCPServer tcpServer=this.tcpServer;
			if(localUdpPort==0)
				udpSocket= new DatagramSocket();
			else
				udpSocket= new DatagramSocket(localUdpPort);
			final DatagramSocket udpSocket=this.udpSocket;
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					try{
						/*************************************************************
						 * For UDP Broardcaset
						 */
						long lastTime=System.currentTimeMillis();
						byte[] udpByteArray = new byte[512 * 1024];
		                DatagramPacket udpPacket = new DatagramPacket(udpByteArray, udpByteArray.length);
		                
		                // Receive waits at most 30 ms, so each loop pass still sends its broadcast
		                // when no reply arrives.
		                udpSocket.setSoTimeout(30); 
		                
	            		udpSocket.setBroadcast(true);
		                // Pairing offer; ip is refreshed on each pass so a changed local address
		                // is advertised.
		                JSONObject broardcastCMD=new JSONObject();
		                broardcastCMD.put("cmd", "set_connect");
		                broardcastCMD.put("tcpport", "31001"); //设备和手机的连接
		                broardcastCMD.put("udpport", "31002");
		                broardcastCMD.put("ip", Tools.GetLocalIPv4Address());
		                
		                
		                // The next loop is the pairing phase: while the server runs with no client
		                // it broadcasts set_connect every 1 to 31 ms and passes replies to
		                // cmdReceived. It ends only when a first client connects or the server
		                // stops, so the regular broadcast below begins after a first connection.
		                DatagramPacket udpRecvPacket = null;
		                
		                /*************************************************************
		                 * Sending Pair with devices
		                 */
		                while(tcpServer!=null && tcpServer.IsRunning() && tcpServer.GetConnectionCount()<= 0){
		                	Thread.sleep(1);
		                	//广播地址在多网卡的情况
		                	if(!Tools.GetLocalIPv4Address().equals("127.0.0.1"))
		                		broardcastCMD.put("ip", Tools.GetLocalIPv4Address());
		                	
		                	SendBroadcaseCMD(broardcastCMD);
		               		
		                	try{
		                		udpSocket.receive(udpPacket);
		                		udpRecvPacket=udpPacket;
		                	}catch (Exception e) {
		                		udpRecvPacket=null;
							}
		                	// A timed-out receive leaves udpRecvPacket null, so only real replies
		                	// reach cmdReceived; its result is ignored because this socket carries
		                	// no stream data.
		                	if(udpRecvPacket!=null && udpRecvPacket.getLength()>0) {
		                		int packetLength = udpRecvPacket.getLength();
		                		byte[] packetData = udpRecvPacket.getData();
		                		cmdReceived(0, packetData, packetLength);
		                	}
		                	
		                
		                }
		                
		                /*************************************************************
		                 * Sending regular broardcast
		                 */
		                JSONObject broardcastPacket=new JSONObject();
		                // Regular phase: the packet is rebuilt from command, channel and the local
		                // address only while no client is connected, so a client that drops, or
		                // one removed by SetMirror, SetDual or SetChannel, makes the server
		                // announce itself again.
		                broardcastPacket.put("cmd", command);
		                broardcastPacket.put("method", "tcp");
		                broardcastPacket.put("port", tcpPort);
				
						while(tcpServer!=null && tcpServer.IsRunning()){
			               Thread.sleep(1);
			               long nowTime=System.currentTimeMillis();
			               // lastTime advances on every 100 ms tick, connected or not, so
			               // broadcasting resumes within about 100 ms of the last client leaving.
			               if(nowTime-lastTime>=100){
			            	   if(tcpServer.GetConnectionCount()<=0){
			            		   //检测是否有客户端断线。
			            		   if(ssidPassword.equals("") && ssidName.equals("")){
				            		   broardcastPacket.put("cmd", command);
					                   broardcastPacket.put("ip", Tools.GetLocalIPv4Address());
					                   broardcastPacket.put("channel", channel);
					           	
					                   	SendBroadcaseCMD(broardcastPacket);
				               
			            		   }else{
			            			   // Calling the SSID setter again also overwrites command
			            			   // with SSID_PW or SSID_NAME, which stays until another
			            			   // setter changes it.
			            			   if(!ssidPassword.equals(""))
			            				   SetSSIDpassWord(ssidPassword);
			            			   else if(!ssidName.equals("")){
			            				   SetSSIDname(ssidName);
			            			   }
			            		   }
				                  
				               	   Tools.Log.Print(0, "SendBroadcaseCMD :"+command+","+Tools.GetLocalIPv4Address()+","+channel );
			            	   }
			            	   lastTime=nowTime;
			               }
			               
			               try{
			               		udpSocket.receive(udpPacket);
			               		udpRecvPacket=udpPacket;
			               }catch (Exception e) {
			            	   udpRecvPacket=null;
							}
			               
			              
			               // Replies in this phase also reach cmdReceived, so a device can pair or
			               // send commands while streaming.
			               if(udpRecvPacket!=null && udpRecvPacket.getLength()>0){
			                    int packetLength = udpRecvPacket.getLength();
			                    byte[] packetData = udpRecvPacket.getData();
			                    
			                    cmdReceived(0, packetData, packetLength);
			                    
			               }
			               
						}
					} catch (Exception e) {
						// Any exception ends this thread after logging; the TCP server is not shut
						// down here.
						Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());
					}
				}
				
			}).start();
			
			
		}catch (Exception e) {
			// Failures here are only logged, so Start still returns true.
			Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());
		}
	}
	
	
	/**
	 * Set WiFi RSSI ask remote side devices adjust they places;
	 * @param rssi
	 * @return
	 */
	public boolean SendWiFiRSSI(int rssi){
		try{
			JSONObject broardcastPacket=new JSONObject();
			broardcastPacket.put("cmd", "RSSI");
            broardcastPacket.put("method", "tcp");
            broardcastPacket.put("port", tcpPort);
            broardcastPacket.put("ip", Tools.GetLocalIPv4Address());
            broardcastPacket.put("value", rssi);
            
            SendBroadcaseCMD(broardcastPacket);
            
            Tools.Log.Print(0, "SendWiFiRSSI : "+rssi);
            
            return true;
		}catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());
			return false;
		}
	}
	
	/**
	 * Set Mirror
	 * @param channel
	 * @return boolean
	 */
	public boolean SetMirror(int channel){
		try{
			this.command="mirror";
			this.channel=channel;
			this.tcpServer.RemoveAll();
			Tools.Log.Print(0, "SetMirror : "+this.channel);
			return true;
		}catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());
			return false;
		}
	}
	
	/**
	 * Set Dual 
	 * @param channel
	 * @return
	 */
	public boolean SetDual(int channel){
		try{
			this.command="dual";
			this.channel=channel;
			this.tcpServer.RemoveAll();
			Tools.Log.Print(0, "SetDual : "+this.channel);
			return true;
		}catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());
			return false;
		}
	}
	
	
	/**
	 * Set Command mode 
	 * @param cmd
	 * @param channel
	 * @return
	 */
	public boolean SetCommandAndChannel(String cmd, int channel){
		try{
			
			this.command=cmd;
			this.channel=channel;
			
			Tools.Log.Print(0, "_Command : "+cmd+";"+this.channel);
			return true;
		}catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());
			return false;
		}
	}


	/**
	 * Set Channel for Slave
	 * @param channel
	 * @return
	 */
	public boolean SetChannel(int channel){
		try{
			this.command="server_ready";
			this.channel=channel;
			this.tcpServer.RemoveAll();
			Tools.Log.Print(0, "SetChannel : "+this.channel);
			return true;
		}catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());
			return false;
		}
	}


	/**
	 * Flush frameBuffer to notify to trigger callback procedure
	 * @param identity
	 * @param channel
	 * @param timestamp
	 */
	private void flushFrame(int identity, int channel, long timestamp){
		byte [] buffer=null;
		try{
			/*
			 * Flush Original FrameData
			 */
			int frameLength=this.frameBuffer.position();
			((Buffer)this.frameBuffer).flip();
			this.frameBuffer.get(this.frameBytes, 0, frameLength);
			((Buffer)this.frameBuffer).clear();
			
			if(this.videoCallback!=null && this.frameBytes[0]==0 && this.frameBytes[1]==0 && this.frameBytes[2]==0 && this.frameBytes[3]==1){
				this.videoCallback.OnRawData(identity, channel, this.frameBytes, frameLength, timestamp);
			}else if(this.audioCallback!=null && this.frameBytes[0]==0 && this.frameBytes[1]==0 && this.frameBytes[2]==1 && this.frameBytes[3]==(byte)0xb8){
				
				//Audio format, told once as the P2P tunnel tells it
				if(!this.audioProbed){
					this.audioProbed=true;
					this.audioCallback.OnProbeAudio(identity, "pcm_8bits", 16000, 1, 8, 8000);
				}
				//Skip the 6 byte audio header
				buffer=new byte[frameLength-6];
				System.arraycopy(this.frameBytes, 6, buffer, 0, buffer.length);
						
				this.audioCallback.OnRawData(identity, 128, buffer, buffer.length, timestamp);
			}
			
		}catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());
		}
	}
	
	/**
	 * Append Frame raw data to frameBuffer
	 * @param data
	 * @param dataLength
	 */
	private void appendFrameData(int identity, int channel, Object data, int dataLength, long timestamp){
		try{
			
			// Nothing is buffered without a video callback, so audio frames also need one bound.
			if(this.videoCallback==null)
				return;
			
			if(dataLength<=0)
				return;
			
			
			byte [] srcData=(byte [])data;
			
			// The scan is skipped when useAnnexB is off or buffer plus chunk would reach 262144
			// bytes, half the capacity; the buffer is then flushed first only above 32768 bytes.
			// Example: 250000 buffered plus a 20000-byte chunk flushes the 250000 and starts anew,
			// so a long run without markers is delivered in pieces.
			if(this.useAnnexB==false || this.frameBuffer.position()+dataLength>=this.frameBytes.length/2){
				if(this.frameBuffer.position()>1024*32)
					flushFrame(identity, channel, timestamp);
				this.frameBuffer.put(srcData, 0, dataLength);
				
			}else{
				int offsetLength=dataLength;
				int i=0;
				// i stops at dataLength-4 so i+3 stays in range, and a found marker ends the loop;
				// chunks under 4 bytes are appended whole.
				while(i<=dataLength-4 && offsetLength==dataLength){
					if( (srcData[i]==0 && srcData[i+1]==0 && srcData[i+2]==0 && srcData[i+3]==1) ||
						(srcData[i]==0 && srcData[i+1]==0 && srcData[i+2]==1 && srcData[i+3]==(byte)0xb8)){
						offsetLength=i;
					}
					i++;
				}
				
				// offsetLength 0 means the chunk starts with a marker, so nothing is added to the
				// old frame before it is flushed.
				if(offsetLength>0)
					this.frameBuffer.put(srcData, 0, offsetLength);
				
				// A marker at offset 0 with an empty buffer just starts the frame without a flush.
				if(this.frameBuffer.position()>0 && offsetLength!=dataLength){
					flushFrame(identity, channel, timestamp);
				}
				
				if(offsetLength<dataLength){
					this.frameBuffer.put(srcData, offsetLength, dataLength-offsetLength);
				}
				
			}
			
		}catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());
		}
	}
	
	/**
	 * Report error status 
	 * @param errorId
	 */
	private void reportError(int errorId, String errorText){
		try{
			if(this.videoCallback!=null){
				this.videoCallback.OnError(0, errorId, errorText);
			}
		}catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());
		}
	}
	
	/**
	 * Send Data Out
	 * @param socket
	 * @param host
	 * @param port
	 * @param data
	 */
	private void sendUdp(DatagramSocket socket, String host, int port, byte[] data ){
		try{
			if(host.length()<0 || port <=0)
				return;
			DatagramPacket packet = new DatagramPacket(data,data.length,
					InetAddress.getByName(host),port);
			if(socket!=null)
				socket.send(packet);
			
		}catch (Exception e) {
			
		}
	}
	
	/**
	 * Initilize UDP Service
	 */
	public void InitUDPService(){
		try{
			// A bind failure is logged and no thread starts.
			if(localUdpPort==0)
            	udpSocket= new DatagramSocket();
    		else
    			udpSocket= new DatagramSocket(localUdpPort);
			// receive waits at most 30 ms, so the heartbeat goes out while nothing arrives
			udpSocket.setSoTimeout(30);
			// the thread keeps to this socket, so Stop ends it even when a later Start opens another
			final DatagramSocket udpSocket=this.udpSocket;
			
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try{
						// only the relay host's constructor resolves it
						if(serverIp.equals(""))
							serverIp=InetAddress.getAllByName(serverHost)[0].getHostAddress();
						// Registration is sent once per thread; afterwards only the heartbeat is
						// repeated.
						JSONObject json=new JSONObject();
						json.put("cmd", "registry");
						json.put("uuid", "mobile_001");
						json.put("ip_lan", Tools.GetLocalIPv4Address());
						json.put("max_camera_count", 4);
						
						sendUdp(udpSocket, serverIp, serverPort, json.toString().getBytes("utf-8"));
						
						long time=System.currentTimeMillis();						
						long nowTime=0;
						byte[] udpByteArray = new byte[512 * 1024];
		                DatagramPacket udpPacket = new DatagramPacket(udpByteArray, udpByteArray.length);
		                DatagramPacket packet = null;
						
		                Tools.Log.Print(2, "Local UDP Host : "+Tools.GetLocalIPv4Address()+" / "+udpSocket.getLocalPort());
						// Stop's close ends this loop: isClosed is checked every pass, and a
						// receive on the closed socket throws, which counts as no packet.
						while(!udpSocket.isClosed()){
							Thread.sleep(1);
			               	nowTime=System.currentTimeMillis();
							// Heartbeat after more than 5000 ms; time starts at registration, so
							// the first follows about 5 s later.
							if(nowTime-time>1000*5){
								time=nowTime;
								sendUdp(udpSocket, serverIp, serverPort, "heartbit".getBytes("utf-8"));
							}
			               
			               try{
		               		udpSocket.receive(udpPacket);
		               		packet=udpPacket;
				              }catch (Exception e) {
				            	   packet=null;
							}
			               
			              
			               if(packet!=null && packet.getLength()>0){
			                    int packetLength = packet.getLength();
			                    byte[] packetData = packet.getData();
				                    
			                    // Packets of 256 bytes or more are taken as stream data without a
			                    // JSON attempt; shorter ones reach dataReceived only when
			                    // cmdReceived rejects them. Example: a 40-byte
			                    // {"cmd":"pair_dev",...} is a command, a 100-byte chunk starting
			                    // with 00 is data.
			                    if(packet.getLength()>=256 || !cmdReceived(0, packetData, packetLength))
									dataReceived(0, packetData, packetLength);
								
								// Every non-empty packet is acknowledged to the paired peer;
								// before pairing remotePort is 0 and nothing is sent.
								sendUdp(udpSocket,remoteIp, remotePort, "ack".getBytes());
			                }
						}
					}catch (Exception e) {
						Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());
					}
				}
			}).start();
			
			
		}catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());
		}
	}
	
	/**
	 * On by default; when off, appendFrameData never scans and flushes only once more than 32768
	 * bytes are held before the next chunk.
	 */
	private boolean useAnnexB=true;
	public void UseAnnexB(boolean enable){
		this.useAnnexB=enable;
	}
	
	
	
	
	public boolean SendBroadcaseCMD(JSONObject json){
		try{
			this.lastSenderIp=json.optString("ip", "");
			if(this.lastSenderIp.equals("127.0.0.1"))
				return false;
			sendUdp(this.udpSocket, this.broardcastDomain, this.broardcastPort, json.toString().getBytes());
			
			Tools.Log.Print(0, "Boradcast Domain : "+json.toString());
			
			return true;
		}catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());
			return false;
		}
	}
	
	/**
	 * Regular Interval Send Broardcast Packet
	 * @param json
	 * @param duration number of packets, sent 10 ms apart
	 * @return
	 */
	public boolean SendBroadcaseCMD(JSONObject json, int duration){
		try{
			int count=0;
			while(count<duration){
				SendBroadcaseCMD(json);
				Thread.sleep(10);
				count++;
			}
			return true;
		}catch (Exception e) {	
			Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());
		}
		return false;
	}
	
	@Override
	public boolean BindVideoCallback(AbstractObject.IVideoDataCallback video){
		this.videoCallback=video;
		Tools.Log.Print(2, "BindVideoCallback Success");
		return true;
	}
	
	@Override
	public boolean BindAudioCallback(AbstractObject.IAudioDataCallback audio){
		this.audioCallback=audio;
		Tools.Log.Print(2, "BindVideoCallback Success");		
		return true;
	}

	//For remote side send cmd and leted the parent onResult
	private AbstractObject.IJSONObjectCallback commandCallback=null;
	/**
	 * Receives every JSON object cmdReceived parses, pairing requests and unknown commands
	 * included.
	 */
	@Override
	public boolean BindCommandCallback(AbstractObject.IJSONObjectCallback command){
		commandCallback=command;
		Tools.Log.Print(2, "BindCommandCallback Success");
		
		
		return true;
	}
	
	/**
	 * Set SSID Password 
	 * @param ssidPW
	 * @return
	 */
	public boolean SetSSIDpassWord(String ssidPW){
		try{
			this.ssidPassword=ssidPW;
			this.command="SSID_PW";
			JSONObject broardcastPacket=new JSONObject();
			broardcastPacket.put("cmd", command);
            broardcastPacket.put("method", "tcp");
            broardcastPacket.put("port", tcpPort);
            broardcastPacket.put("ip", Tools.GetLocalIPv4Address());
            broardcastPacket.put("value", ssidPW);
            
            SendBroadcaseCMD(broardcastPacket);
            
           
            Tools.Log.Print(0, "SetSSIDpassword : "+ssidPW);
            return true;
		}catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());
			return false;
		}
	}
	/**
	 * Set Device SSID Name
	 * @param ssid
	 * @return
	 */
	public boolean SetSSIDname(String ssid){
		try{
			this.ssidName=ssid;
			this.command="SSID_NAME";
			
			JSONObject broardcastPacket=new JSONObject();
			broardcastPacket.put("cmd", command);
            broardcastPacket.put("method", "tcp");
            broardcastPacket.put("port", tcpPort);
            broardcastPacket.put("ip", Tools.GetLocalIPv4Address());
            broardcastPacket.put("value", ssid);
            
            SendBroadcaseCMD(broardcastPacket);
            
            
            Tools.Log.Print(0, "SetSSIDname : "+ssid);
            return true;
		}catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());
			return false;
		}
	}


	@Override
	public Object GetBindingObject() {
		return null;
	}


	@Override
	public boolean IsAlive() {
		if(this.tcpServer!=null || (this.udpMode && this.udpSocket!=null && !this.udpSocket.isClosed()))
			return true;
		else 
			return false;
	}


	@Override
	public boolean Start() {
		try{
			if(!this.udpMode && this.tcpServer== null)
				startTcpService();
			if(this.udpMode && (this.udpSocket==null || this.udpSocket.isClosed()))
				InitUDPService();
			
			return true;
		}catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());
		}
		return false;
	}


	@Override
	public boolean Stop() {
		try{
			if(this.tcpServer!=null)
				tcpServer.ShutDown();
			this.tcpServer=null;
			if(this.udpSocket!=null)
				this.udpSocket.close();
			this.audioProbed=false;
			
			return true;
		}catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());
		}
		return false;
	}


	/**
	 * TCP Server Socket class 
	 *
	 */
	private class TcpListener extends NetServer.SocketListener{
		private StreamServerTunnel owner=null;
		
		@Override
		public void OnSocketData(NetServer.RemoteHost remoteHost, byte[] buffer,
				int bufferLength) {
			try{
				if(this.owner!=null)
					owner.dataReceived(remoteHost._ID , buffer, bufferLength);
					
			}catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());
			}
		}
		
	}
	/**
	 * Channel and timestamp are passed as 0, so video frames reach the callback on channel 0 and
	 * every frame with timestamp 0.
	 */
	public void dataReceived(int index, byte []buffer, int length){
		try{
			appendFrameData(index, 0, buffer, length, 0);
		}catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());
		}
	}
	
	/**
	 * The status becomes the error id of OnError, with identity 0 and empty text.
	 */
	public void statusChanged(int status){
		if(this.videoCallback!=null)
			this.videoCallback.OnError(0, status, "");
	}
	
	public int GetChannel(){
		try{
			return this.channel;
		}catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());
			return -1;
		}
	}
	/**
	 * For agent response 
	 * @param index
	 * @param buffer
	 * @param length
	 * @return
	 */
	public boolean cmdReceived(int index, byte []buffer, int length){
		int dataType=-1;
		try{
			/*************************************************
			 * Return json string
			 */
			if(buffer[0]!=0x7b) //return for json head
				return false;
			// Decoded with the platform default charset.
			String result = new String(buffer, 0, length);
			if(result.contains(":")==false) //return for json head
				return false;
			
			JSONObject json = new JSONObject(result);
			String method = json.optString("cmd","");
			if(method.equals("pair_dev"))
				dataType=0;
			else if(method.equals("dev_pair"))
				dataType=1;
			
			// Either pairing request stores the sender's ip and port and sends three hello
			// datagrams with 300, 200 and 100 ms pauses, blocking the receiving thread about 600
			// ms. A missing ip or port throws, so the callback is skipped and false is returned.
			if(dataType==0 || dataType==1){
				this.remoteIp = json.getString("ip");
				this.remotePort = json.getInt("port");
				
				sendUdp(this.udpSocket, this.remoteIp, this.remotePort,"hello".getBytes("UTF-8"));
				Thread.sleep(300);
				
				sendUdp(this.udpSocket, this.remoteIp, this.remotePort,"hello".getBytes("UTF-8"));
				Thread.sleep(200);
				
				sendUdp(this.udpSocket, this.remoteIp, this.remotePort,"hello".getBytes("UTF-8"));
				Thread.sleep(100);
			}
			
			Tools.Log.Print(0, "cmdReceived : "+result);
			if(commandCallback!=null)
				commandCallback.OnResult(json);
			
			return true;
		}catch (Exception e) {
			return false;
		}
	}


}
