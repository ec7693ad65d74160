/*
 * Streams video and audio from a camera server over raw HTTP sockets, shows the frames in an
 * applet panel, and posts control commands back to the server. Play starts four threads that share
 * this object's fields. run() receives the multipart JPEG stream, parses each frame header for
 * camera time, trigger status and pan/tilt position, then copies the JPEG into imgbuf and sets
 * BufferReady. ImageShowThread decodes that buffer, repaints, and clears the flag again. The Set*
 * methods build a form body in m_postdata and raise m_bIsPostDataConnect, which PostDataThread
 * polls and sends, while SoundThread plays the streamed WAV audio. Stop clears m_bImageThreadRun,
 * and every thread loop checks that flag to exit.
 */
import java.applet.Applet;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.BooleanControl;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

public class aplug extends Applet implements Runnable, MouseListener{
    //Basic configurations
	private int MAX_BUFFER_SIZE = 15 * 1024 * 16;			//1024 * 240
	private String             m_sRemoteHost;
	private URL				   m_urlRemoteHost;
	private Integer            m_iRemotePort;
	private Integer            m_iTimeout;
	private Long               m_lPreviewFrameRate;
	private Long               m_lCameraInfoRefreshRate;
	private Double             m_dRotateAngle;
	/**
	 * The DeviceSerialNo parameter is sent verbatim after "Authorization: Basic ", so it must
	 * already be the base64 form of "user:password". GetDigestAuthentication decodes it to get the
	 * user name and password.
	 */
	private String             m_sPassword;			
	private byte []            m_baPassword;
	/**
	 * Body of the next POST. A Set* method writes it while holding m_PostingData, and
	 * PostDataThread reads it when m_bIsPostDataConnect is set.
	 */
	private String 			   m_postdata;
	private String 			   m_postpantiltdata;

	// Offsets and lengths of the frame header markers inside substring
	private int [] sub_idx = new int[8]; 
	private int [] sub_length = new int[8];
	/**
	 * One ASCII string made of eight concatenated header markers built in init. sub_idx[k] and
	 * sub_length[k] give the start and length of marker k inside it, and SearchString matches
	 * tmpbuf against that slice.
	 */
	private byte [] substring;
	
	/**
	 * Selects request paths and authentication. 0 uses Basic on /mjpeg.cgi and /audio.cgi. 1 uses
	 * Digest on /dgvideo.cgi and /dgaudio.cgi. 2 uses Digest on /mjpeg.cgi and /audio.cgi. Any
	 * value above 0 also switches POSTs to Digest after a challenge.
	 */
	private int algorithm = 0;
	/**
	 * Digest nonce count, shared by the video, post and audio threads. GetDigestAuthentication
	 * formats it as 8 uppercase hex digits and then increments it, so the first header carries
	 * "00000001".
	 */
	private int nc = 1;

	//Thread
	private Thread			   m_trdCameraImage;
	/**
	 * Display thread that turns imgbuf into an Image and repaints. It is started by Play together
	 * with the post and sound threads.
	 */
	private ImageShowThread    m_trdCameraImageShow;
	private PostDataThread     m_trdPostData;
	private SoundThread        m_trdCameraSound;

	//Image related
	private Image		       m_imgCamera  = null;
	private Image		       m_imgProcess = null;
	/**
	 * Byte length of the current frame, taken from its Content-length header. The display thread
	 * decodes imgbuf[0..iLength).
	 */
	private int	iLength;	
	/**
	 * Frame hand-off flag. The receiver sets it once imgbuf holds a complete frame and then only
	 * drains the socket into tmpbuf. The display thread clears it after showing the frame, which
	 * lets the receiver fill imgbuf again.
	 */
	private boolean BufferReady;	
	private byte []	imgbuf = new byte[MAX_BUFFER_SIZE];
	private byte [] tmpbuf = new byte[MAX_BUFFER_SIZE + 32768];
	private byte [] rcvbuf = new byte[1024];	
	//Socket and threading
	private Socket             m_sktClient;
	private DataInputStream    m_Input;
	private DataOutputStream   m_Output;

	private Socket             m_sktPostData;
	private DataInputStream    m_PostDataInput;
	private DataOutputStream   m_PostDataOutput;

	/**
	 * Master run flag for all four threads. Play sets it and Stop clears it, and each thread loop
	 * returns at its next check.
	 */
	private boolean            m_bImageThreadRun;
	private boolean		       m_bRealTimeDataThreadRun;
	private boolean		       m_bIsRealTimeDataConnect;
	/**
	 * True while the video stream is answering 200 and delivering frames. Every Set* command
	 * returns CV_ERROR while it is false.
	 */
	private boolean		       m_bIsConnect;
	/**
	 * Request flag polled every 30 ms by PostDataThread. A Set* method sets it after filling
	 * m_postdata and post_function.
	 */
	private boolean		       m_bIsPostDataConnect;
	/**
	 * Claimed by a Set* method while its POST is pending and released by PostData. Other Set*
	 * calls wait up to 15 tries of 20 ms before giving up. While it is set, run() does not
	 * overwrite the trigger fields from frame headers.
	 */
	private boolean            m_PostingData;
	private boolean            m_PostingPanTiltData;

	//Frame rate
	private long               m_lNumFrames;
	private long               m_lTimerPrev;
	private long               m_lTimerNow;
	private float              m_fFrameRate;

	//Real time data
	private int                m_imageUpload;
	private int                m_imageEmail;
	private int		           m_iIOIn1;
	private int		           m_iIOIn2;
	private int                m_iIOOut1;
	private int                m_iIOOut2;
	private int		           m_iSecond;
	private int		           m_iMinute;
	private int		           m_iHour;
	private int		           m_iDate;
	private int		           m_iMonth;
	private int		           m_iDay;
	private int		           m_iYear;
	/**
	 * Holds the 22-character camera time copied from each frame's "Date: " header. As the default
	 * value shows, its layout is "YYYY-MM-DD hh:mm:ss am", and run() parses it by fixed character
	 * offsets.
	 */
	private String             m_sTimeString = new String("2004-01-01 00:00:00 am");
	private byte []            m_baCliCmdGetRealTimeData;
	private byte []            m_GetImageString;

	//PTZ info

	private int 			   HorizontalPosition = 0;
	private int			       VerticalPosition = 0;
	private String			   PositionName  = new String("test");
	private int 			   m_PanSingleMoveDegree;
	private int 			   m_TiltSingleMoveDegree;

	//show play or receive status
	private int 			   CV_OK = -1;
	/**
	 * Success is -1 (CV_OK) and failure is 0 here, so callers must not read zero as success.
	 */
	private int			       CV_ERROR = 0;
	
	/**
	 * paint shows the centre 1/ratio of the frame stretched to the panel. For example, with ratio
	 * 2 and a 640-pixel-wide frame, the source x range is 160 to 480. The value must be 1 or more
	 * because paint divides by it.
	 */
	private int                ratio = 1;			//zoom factor, 1 shows the whole image
	private int                scale_method;
	/**
	 * Panel size captured once in init. Mouse hit-testing, the grid overlay and the paint target
	 * all use it.
	 */
	private int				   imgWidth; 			// image panel size	
	private int				   imgHeight;
	/**
	 * Motion-detection mode, enabled by the SetMotionDetection parameter. It draws the block grid,
	 * makes clicks toggle blocks, ignores ratio, and keeps SoundThread from running.
	 */
	private boolean			   drawLine;

	//draw line in image
	private int				   block_num = 5;				// 5 means 5 * 5 blocks	
	/**
	 * Bit mask of enabled grid blocks, where bit b is block row b/5 and column b%5. For example,
	 * the block in row 1, column 2 is bit 7 (value 128).
	 */
	private int				   block_on;
	/**
	 * 1 means audio is played and 0 means it is discarded. Only SetSound changes it.
	 */
	private int				   SoundOn = 1; 		//Set sound on status
	
	private int				   test_cnt = 0;
	
	/**
	 * Set by ImageShowThread from the os.name property. When it is false, paint draws the copied
	 * m_imgProcess instead of the decoded m_imgCamera.
	 */
	private boolean			   os_windows = true;

	
	/**
	 * While nonzero, SoundThread holds the line stopped and discards incoming audio until one
	 * second has passed since this time.
	 */
	private long 			   mute_start_time;
	private BooleanControl     muteControl = null;
	
	/**
	 * turn_sound_on asks SoundThread to flush and fade in the next chunk, and turn_sound_off asks
	 * it to stop the line once.
	 */
	private boolean 		   turn_sound_on;					
	private boolean 		   turn_sound_off;					
	
	/**
	 * Chooses the POST target in PostData: 1 is /iocontrol.cgi, 2 is /pantiltcontrol.cgi, 3 is
	 * /audiocontrol.cgi and 4 is /motion.cgi.
	 */
	private int 			   post_function;
//****************************************************************************
//aplug Initialization and configuration
	public void init() {		
		// RemotePort, Timeout, PreviewFrameRate, RotateAngle and DeviceSerialNo must all be
		// present. If any is missing or malformed, the exception skips the rest of init, including
		// the request strings, the marker table and addMouseListener.
		try {
	    	if ( getParameter("RemoteHost")             != null)
	    		m_sRemoteHost             = getParameter("RemoteHost");
			else 
			{	
				// Without a RemoteHost parameter, the applet connects back to the host it was
				// loaded from.
				m_urlRemoteHost             = getCodeBase();
				m_sRemoteHost               = m_urlRemoteHost.getHost();
			}
	    	
	    	imgHeight             = getHeight();
			imgWidth              = getWidth();

			if ( getParameter("Algorithm")            != null)
				algorithm = Integer.parseInt(getParameter("Algorithm"));
			
	    	m_iRemotePort             = Integer.valueOf(getParameter("RemotePort"));  
			m_iTimeout                = Integer.valueOf(getParameter("Timeout"));                                                                                          
			m_lPreviewFrameRate       = Long.valueOf(getParameter("PreviewFrameRate"));                                                                                          
			m_dRotateAngle            = Double.valueOf(getParameter("RotateAngle"));                                                                                          
			m_sPassword               = getParameter("DeviceSerialNo");  
			m_baPassword              = m_sPassword.getBytes("8859_1");

		    if ( getParameter("SetMotionDetection") != null && Integer.parseInt(getParameter("SetMotionDetection")) > 0 ) {
		    	drawLine = true;		
		    	//get block on status
		    	String blockString = getParameter("MotionDetectionBlockSet");	
		    	block_on = 0;
		    	// Character i of the parameter being '1' sets bit i, and at most 25 characters are
		    	// read. For example, "10000100000000000000000000" gives block_on = 1 + 32 = 33.
		    	if ( blockString != null) {
		    		int n = blockString.length();	
		    		if (n > 25)	n = 25;
			    	for (int i = 0 ; i < n ; ++i) {
			    		if ( blockString.charAt(i) == '1' )	block_on |= 1 << i;			    		
			    	}
		    	}
		    }

		    
			// The first video request always uses Basic authentication. run() rebuilds
			// m_GetImageString from the server's challenge when the first attempt is refused.
			if ( algorithm == 0 || algorithm == 2)
				m_GetImageString          = new String("GET /mjpeg.cgi HTTP/1.0\r\nUser-Agent: user\r\nAuthorization: Basic ").concat(m_sPassword).concat("\r\n\r\n").getBytes("8859_1");
			else	
				m_GetImageString          = new String("GET /dgvideo.cgi HTTP/1.0\r\nUser-Agent: user\r\nAuthorization: Basic ").concat(m_sPassword).concat("\r\n\r\n").getBytes("8859_1");
			
			m_baCliCmdGetRealTimeData = new String("GET /IOCONTROL.CGI HTTP/1.0\r\nUser-Agent: user\r\nAuthorization: Basic ").concat(m_sPassword).concat("\r\n\r\n").getBytes("8859_1");

			// Builds the marker string by appending one marker at a time and recording where each
			// starts. For example, marker 0 "Content-type: image/jpeg\r\n\r\n" is 28 characters,
			// the boundary marker is 24, so "Content-length: " starts at 52 and "Trigger1=" at 68.
			sub_idx[0] = 0;
			String s   = new String("Content-type: image/jpeg\r\n\r\n");
			sub_length[0] = s.length();
			sub_idx[1] = sub_idx[0] + sub_length[0];
	    	
			s = s.concat(new String("\r\n\r\n--video boundary--\r\n"));
			sub_length[1] = s.length() - sub_idx[1];
	    	
			sub_idx[2] = s.length();
			s = s.concat(new String("Content-length: "));
			sub_length[2] = s.length() - sub_idx[2];
	    	
			sub_idx[3] = s.length();
			s = s.concat(new String("Trigger1="));
			sub_length[3] = s.length() - sub_idx[3];
	    	
			sub_idx[4] = s.length();
			s = s.concat(new String("Trigger2="));
			sub_length[4] = s.length() - sub_idx[4];
	    	
			sub_idx[5] = s.length();
			s = s.concat(new String("ImageUpload="));
			sub_length[5] = s.length() - sub_idx[5];
	    	
			sub_idx[6] = s.length();
			s = s.concat(new String("Date: "));
			sub_length[6] = s.length() - sub_idx[6];
	    
			sub_idx[7] = s.length();
			s = s.concat(new String("ImageEmail="));
			sub_length[7] = s.length() - sub_idx[7];
	    	
			// The markers are ASCII, so the default charset gives one byte per character. This
			// keeps sub_idx and sub_length valid as byte offsets.
			substring = s.getBytes();
			
			//Image related
			m_bImageThreadRun         = false;
			m_bRealTimeDataThreadRun  = false;
			m_bIsRealTimeDataConnect  = false;
			m_bIsPostDataConnect	  = false;
			m_PostingData    		  = false;
			m_PostingPanTiltData      = false;

			//Frame rate
			m_lNumFrames              = 0;
			// Both timestamps start equal, so the first GetFrameRate call measures from init.
			m_lTimerPrev              = System.currentTimeMillis();
			m_lTimerNow               = System.currentTimeMillis();
			m_fFrameRate              = 0;
			
			// Registered last, so clicks toggle blocks only after the mask has been read from the
			// parameters.
			addMouseListener( this ); 
		} catch ( Exception e ) {
            System.err.println(e);    
		}

	}


    public void mouseClicked(MouseEvent e) {
    	
    }
    
    /**
     * Maps a click to a grid block and toggles its bit, then queues the new mask to the camera.
     * For example, on a 320x240 panel each block is 64x48 pixels, so a click at (130, 70) gives
     * block_x 2 and block_y 1, which toggles bit 7. Math.min keeps clicks in the leftover pixels
     * of a panel not divisible by 5 inside the last row or column.
     */
    public void mousePressed(MouseEvent e) {
    	int x = e.getX();
        int y = e.getY();
        
        if(drawLine && x < imgWidth && y < imgHeight) {
            int block_x = Math.min(x / (imgWidth / block_num), block_num - 1);
            int block_y = Math.min(y / (imgHeight / block_num), block_num - 1);
            
            int bit = 1 << (block_y * block_num + block_x);
            
            block_on ^= bit;
            SetMotionDetect();
        }
        
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
        
    }

    public void mouseExited(MouseEvent e) {
        
    }


	/**
	 * Also stops all threads through the run flag. If no video connection is open the streams are
	 * null, and the resulting exception is only printed.
	 */
	public void destroy()
	{
		// Applet 被卸載時，釋放所有配置之系統資源

		m_bImageThreadRun = false;
		try 
		{
			m_Input.close();
			m_Output.close();
			m_sktClient.close();
		}
		catch (Exception exception)
		{
			System.err.println(exception);
		}
	}

	/**
	 * Browser lifecycle hook. Starting the applet starts the threads, and Play does nothing if
	 * they are already running.
	 */
	public void start() // Applet 已取得資源配置，開始運作執行緒
	{
		Play();
	}

	public void stop() // Applet 設定資源釋放旗標
	{
		Stop();
	}
	
	/**
	 * Draws only when a decoded frame exists, so nothing is drawn between frames while the display
	 * thread has cleared the field.
	 */
	public void paint(Graphics g)
	{
		Image imgCamera = m_imgCamera;	// the display thread resets m_imgCamera for each frame
		if(imgCamera != null)
		{
			int height, width;
			height = imgCamera.getHeight(null);
			width = imgCamera.getWidth(null);		
			
			// show the centre part of the image according to the zoom ratio
			if ( drawLine == false) {
				if ( os_windows )
					g.drawImage(imgCamera, 0, 0, imgWidth, imgHeight, width * (ratio - 1) / ratio / 2, height * (ratio - 1) / ratio / 2, width * (ratio - 1) / ratio / 2 + width / ratio, height * (ratio - 1) / ratio / 2 + height / ratio, this);
				else {
					if ( m_imgProcess != null )
						g.drawImage(m_imgProcess, 0, 0, imgWidth, imgHeight, width * (ratio - 1) / ratio / 2, height * (ratio - 1) / ratio / 2, width * (ratio - 1) / ratio / 2 + width / ratio, height * (ratio - 1) / ratio / 2 + height / ratio, this);
				}
			} else {
				if ( m_imgProcess != null )
					g.drawImage(m_imgProcess, 0, 0, imgWidth, imgHeight, this);
			}
		}
	}
	
	/**
	 * Calls paint directly instead of the default AWT update, which would clear the background
	 * first and make each frame flicker.
	 */
	public void update(Graphics g)
	{
		paint(g);
	}	
	
	//HEXコード文字列に変換
public String CvtHex(byte[] m_data)
{
	// Turns each byte into two lowercase hex characters, high nibble first, so 0xA5 becomes "a5".
	// The & 15 discards the sign bits that >> 4 brings in for negative bytes.
	byte[] m_p2hex = new byte[m_data.length*2];
	int	i, len;
	byte   cc;

	len = m_data.length;
	for (i=0; i<len; i++){
		cc = (byte)((m_data[i] >> 4) & 15);
		// Nibbles 0 to 9 map to ASCII '0' to '9', and 10 to 15 map to 'a' to 'f'.
		if ( cc <= (byte)0x09 ) { m_p2hex[i*2] = (byte)(cc + (byte)0x30); }
		else { m_p2hex[i*2] = (byte)(cc + (byte)0x61 - (byte)0x0a); }
		cc = (byte)(m_data[i] & 15);
		if ( cc <= (byte)0x09 ) { m_p2hex[i*2+1] = (byte)(cc + (byte)0x30); }
		else { m_p2hex[i*2+1] = (byte)(cc + (byte)0x61 - (byte)0x0a); }
	}

	return new String(m_p2hex);
}

//BASE64変換関数
public String decode_base64(byte[] source, int source_size)
{
	// Decodes standard base64. Each character's position in this alphabet is its 6-bit value, and
	// every 4 input characters yield 3 bytes. Input whose length is not a multiple of 4 returns
	// null. '=' padding decodes as zero, so padded input ends in zero bytes, which
	// GetDigestAuthentication cuts off with indexOf(0).
	byte[] code = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();
	byte [] mem = new byte[4];
	int i,j,k;
	int sref=0;

	// byte 4ばしょづつにチェック
	if( ( source_size % 4 ) != 0 ) 
		return null;
	int pad=0;
	int size = source_size / 4;
	size = size * 3;
	byte [] dest = new byte[size];

	for( i = 0 ; i < size / 3 ; ++i ) {
		for( j = 0 ; j < 4 ; ++j ) {
			if( source[sref] == (byte)'=' ) {
				mem[j] = 0;
				pad++;
			}
			else {
				for( k = 0 ; k < 64 ; ++k ) {
					if( source[sref] == code[k] ) {
						mem[j] = (byte)k;
						break;
					}
				}
			}
			sref++;
		}   
		// Packs four 6-bit values into three bytes. The first byte takes 6 bits of mem[0] and the
		// top 2 of mem[1], the second takes the low 4 of mem[1] and the top 4 of mem[2], and the
		// third takes the low 2 of mem[2] and all of mem[3].
		dest[i*3]   = (byte)((mem[0]<<2 & 0xfc) | ((mem[1]>>4) & 0x03));
		dest[i*3+1] = (byte)((mem[1]<<4 & 0xf0) | ((mem[2]>>2) & 0x0f));
		dest[i*3+2] = (byte)((mem[2]<<6 & 0xc0) | (mem[3]&0xff));
	}

	return new String( dest );
}

/**
 * Builds an HTTP Digest Authorization value with MD5. HA1 is MD5(user:realm:password), HA2 is
 * MD5(method:uri), and the response is MD5(HA1:nonce:nc:cnonce:qop:HA2), with the nc, cnonce and
 * qop parts left out when qop is empty. If realm, qop or nonce is null, the exception inside the
 * try is printed and the header carries a null response.
 */
public String GetDigestAuthentication(String method, String uri, String realm, String qop, String nonce) {
	String m_response = null;
	String m_cnonce = null;
	String m_HA1 = null;
	String m_HA2 = null;
	String m_nc = null;
	String res = null;
	// The credential is the base64 "user:password" from DeviceSerialNo. The user name ends at the
	// first ':', and the password runs from there to the first zero byte left by padding, or to
	// the end.
	String account=decode_base64(m_sPassword.getBytes(), m_sPassword.length());
	
	String username = account.substring(0,account.indexOf(':')); 
	String password;
	if(account.indexOf(0) >= 0 )
		password= account.substring(account.indexOf(':')+1,account.indexOf(0));
	else
		password= account.substring(account.indexOf(':')+1);
	
	// A fresh 16-byte random client nonce per call, sent as 32 hex characters.
	SecureRandom r = new SecureRandom();
	byte[] tmp_ba16 = new byte[16];
	r.nextBytes(tmp_ba16);
	
	m_cnonce = CvtHex(tmp_ba16);
	// For example, nc = 10 gives "0000000A". The counter advances even when this header is never
	// sent.
	m_nc = String.format("%1$08X", nc);
	++nc;
	try {
		MessageDigest md = MessageDigest.getInstance("MD5");
		//HA1 
		md.update(username.getBytes());
		md.update((byte)':');
		md.update(realm.getBytes());
		md.update((byte)':');
		md.update(password.getBytes());
		
		m_HA1 = CvtHex(md.digest());
		
		//HA2
		md.reset();
		md.update(method.getBytes());
		md.update((byte)':');
		md.update(uri.getBytes());
		
		m_HA2 = CvtHex(md.digest());
		
		//Response
		md.reset();
		md.update(m_HA1.getBytes());	//HA1:nonce:nc:cnonce:qop:HA2
		md.update((byte)':');
		md.update(nonce.getBytes());
		md.update((byte)':');
		if ( qop.length() > 0 ) {
			md.update(m_nc.getBytes());
			md.update((byte)':');
			md.update(m_cnonce.getBytes());
			md.update((byte)':');
			md.update(qop.getBytes());
			md.update((byte)':');
		}
		md.update(m_HA2.getBytes());
		
		m_response = CvtHex(md.digest());
		
	} catch ( Exception e) {
		e.printStackTrace();
	}
	
	// The header always lists qop and nc, even when the challenge had no qop.
	res = String.format("Digest username=\"%1$s\", realm=\"%2$s\", uri=\"%3$s\", algorithm=MD5, nonce=\"%4$s\", cnonce=\"%5$s\", qop=%6$s, nc=%7$s, response=\"%8$s\"", username, realm, uri, nonce, m_cnonce, qop, m_nc, m_response);
	
	return res;
}
	
	/**
	 * Only the video thread created in Play does work here. The outer loop connects, authenticates
	 * and streams until Stop is called, reconnecting after any failure.
	 */
	public void run()		// 執行緒開始
	{
		String realm = null;
		String qop = null;
		String nonce = null;
		int tooManyUsers = 0;
		int k=0, res = 1;
		int idx0, idx1;
		long lastDataTime = 0;
		m_bIsConnect = false;

		if ( Thread.currentThread() == m_trdCameraImage )		// 若目前執行緒為JPEG 影像執行緒
		{
			while ((res==1) && m_bImageThreadRun) 
			{
				// Runs a collection before each new connection attempt.
				System.gc();
				try
				{

					// Handshake loop. It connects, sends the current request and looks for a
					// status line in the first 64 bytes. A 200 keeps this socket for streaming.
					// Otherwise the challenge is read, m_GetImageString is rebuilt, the socket is
					// closed, and the loop tries again after 100 ms, or after about 10 s when the
					// reply contains 501.
					while( true ) {
						Thread.sleep(100);
						if ( m_bImageThreadRun == false ) return;
						// A port of 8481 or 80 both connect to port 80, and any other port is used
						// as given.
						if ( m_iRemotePort == 8481 || m_iRemotePort == 80 )
							m_sktClient = new Socket(m_sRemoteHost, 80);
						else
							m_sktClient = new Socket(m_sRemoteHost, m_iRemotePort);			
						
						m_sktClient.setSoTimeout(m_iTimeout);
						m_Input = new DataInputStream(m_sktClient.getInputStream());
						m_Output = new DataOutputStream(m_sktClient.getOutputStream());
						
						m_Output.write(m_GetImageString);
						
						m_Input.read( tmpbuf, 0, 64);
						
						// 接收Camera server 訊息，
						String g = new String( tmpbuf, 0, 64 );
		
						if ( g != null && g.indexOf("HTTP/") >= 0 ) {
							int activeconn = g.indexOf("200");		//check response code
							if ( activeconn >= 0 ) {
								m_bIsConnect  = true;
								break;
							} else {
								activeconn = g.indexOf("501");		//check too much user
								if ( activeconn >= 0 ) {
									System.out.println("too many users, wait 10 sec.");
									tooManyUsers = 1;
								}
							}
						}
						
						// Continues reading the same reply after the first 64 bytes to find the
						// WWW-Authenticate line.
						BufferedReader in = new BufferedReader(new InputStreamReader(m_sktClient.getInputStream()));
						
						String s = null;
						while ((s = in.readLine()) != null)  {
							if ( s.indexOf("WWW-Authenticate: ") < 0 ) continue;
								
							// The offsets skip the parameter name plus its opening quote: realm="
							// is 7 characters, qop=" is 5 and nonce=" is 7. Each value ends at the
							// next double quote.
							int i = s.indexOf("realm=")+7;
							realm = s.substring(i, s.indexOf('\"', i));
							
							i = s.indexOf("qop=")+5;
							qop = s.substring(i, s.indexOf('\"', i));
							
							i = s.indexOf("nonce=")+7;
							nonce = s.substring(i, s.indexOf('\"', i));
							
							break;
						}
						
						
						String request;
						// Prepares the request for the next attempt. With algorithm 0 it stays
						// Basic, so the retry repeats the same header.
						if ( algorithm == 0 )
							request = new String("GET /mjpeg.cgi HTTP/1.0\r\nUser-Agent: user\r\nAuthorization: Basic ").concat(m_sPassword);
						else if ( algorithm == 1 ) {
							String result = GetDigestAuthentication("GET", "/dgvideo.cgi", realm, qop, nonce);
							request = new String("GET /dgvideo.cgi HTTP/1.0\r\nUser-Agent: user\r\nAuthorization: ").concat(result);
						} else {
							String result = GetDigestAuthentication("GET", "/mjpeg.cgi", realm, qop, nonce);
							request = new String("GET /mjpeg.cgi HTTP/1.0\r\nUser-Agent: user\r\nAuthorization: ").concat(result);
						}
						m_GetImageString  = request.concat("\r\n\r\n").getBytes("8859_1");
						
						m_Input.close();
						m_Output.close();
						in.close();
						m_sktClient.close();
						m_Input	  = null;
						m_Output  = null;
						m_sktClient = null;
						if ( tooManyUsers == 1 )
							Thread.sleep(10000);
						tooManyUsers = 0;
					}

				} 
				catch ( Exception exception )
				{
					exception.printStackTrace();
					m_bIsConnect  = false;
					try { m_sktClient.close(); } catch ( Exception e ) {}
					continue;
				}
				
				// allLength counts bytes held in tmpbuf during header search, or in imgbuf during
				// body copy. bGetLengthIdx is -1 while searching for a header. bPos is the number
				// of frame bytes still missing.
				int bPos = 0, allLength=0, total, exit=0, i, count;
				int bGetLengthIdx = -1;
				
				lastDataTime = System.currentTimeMillis();
				
				BufferReady = false;
				frameLoop:
				while ( m_bImageThreadRun ) {				
					try {
						
						// keep receiving while the previous frame is being shown
						while ( BufferReady ) {
							
							// Keeps draining the socket while the previous frame is being shown,
							// so data does not back up at the server. If the next read would pass
							// MAX_BUFFER_SIZE, everything buffered is dropped and header search
							// restarts. After 15 s without data the connection is abandoned.
							count = m_Input.available();
							
							if ( allLength + count > MAX_BUFFER_SIZE ) {
								
								allLength = bPos = 0;
								bGetLengthIdx = -1;
							}
							
							if ( count > 0 ) {
								
								total = m_Input.read( tmpbuf, allLength, count);
								
								lastDataTime = System.currentTimeMillis();
								allLength += total;
							} else if ( System.currentTimeMillis() - lastDataTime > 15000 ) {
								
								exit = 1;
								m_bIsConnect = false;
								BufferReady = false;
								break;
							}
							
							Thread.sleep(2);
							
						}
						
						// Main receive loop. It reads whatever is available, looks for a frame
						// header, copies the JPEG into imgbuf and hands it off, with a 2 ms sleep
						// between passes.
						while ( m_bIsConnect ) {
							try {
								
								// Guards against a negative remainder or an overfull buffer by
								// discarding all buffered data and searching for a header again.
								if ( bPos < 0 || allLength > MAX_BUFFER_SIZE ) {
									allLength = bPos = 0;
									bGetLengthIdx = -1;
								}
								count = m_Input.available();
								
								if ( count > 0 ) {
									
									// In header search, data is appended to tmpbuf. In body mode,
									// at most the missing bPos bytes are read straight into imgbuf
									// after the part already copied.
									if ( bGetLengthIdx == -1 ) {
										count = m_Input.read( tmpbuf, allLength, count);
									}
									else {
										count = m_Input.read( imgbuf, allLength, bPos);
									}
									
									allLength += count;
									
									lastDataTime = System.currentTimeMillis();
								} else if ( System.currentTimeMillis() - lastDataTime > 15000 ) {
									
									exit = 1;
									break;
								}
								
								if ( allLength > 0 ) {
									
									if ( bGetLengthIdx == -1 ) {	//find frame header
										
										idx0 = idx1 = 0;
										
										// A frame header is the "Content-length: " marker followed
										// later by the "Content-type: image/jpeg" line and a blank
										// line. The "Date: " marker is only searched for between
										// those two.
										idx0 = SearchString( idx1, allLength, 2 );
										if ( idx0 >= 0 ) {
											
											bGetLengthIdx = SearchString( idx0, allLength, 0 );
											
											if(bGetLengthIdx > 0 )
												idx1 = SearchString( idx0, bGetLengthIdx, 6 );

											
										}
										
										// The header is not complete yet, so the loop waits for
										// more data.
										if ( bGetLengthIdx < 0 ) {
											Thread.sleep(2);
											continue;
										}
										
										// Parses the camera time at fixed offsets. For example,
										// "2004-01-01 03:15:20 pm" gives hour 3 % 12 + 12 = 15,
										// and "12:00:00 am" gives 0. The weekday uses Java's
										// Monday=1..Sunday=7 numbering, so % 7 turns Sunday into
										// 0.
										if ( idx1 > 0 ) {
											idx1 += sub_length[6];
											m_sTimeString = new String( tmpbuf, idx1, 22);
											m_iYear = Integer.parseInt(m_sTimeString.substring(0, 4));
											m_iMonth = Integer.parseInt(m_sTimeString.substring(5, 7));
											m_iDate = Integer.parseInt(m_sTimeString.substring(8, 10));
											m_iHour = Integer.parseInt(m_sTimeString.substring(11, 13)) % 12 + (m_sTimeString.charAt(20) == 'p' ? 12 : 0);
											m_iMinute = Integer.parseInt(m_sTimeString.substring(14, 16));
											m_iSecond = Integer.parseInt(m_sTimeString.substring(17, 19));
											m_iDay = java.time.LocalDate.of(m_iYear, m_iMonth, m_iDate).getDayOfWeek().getValue() % 7;	//0 Sunday
											
											// The output and upload/email states are single ASCII
											// digits at fixed distances after the time string, and
											// subtracting 0x30 gives 0 or 1. They are skipped
											// while a POST is pending, so values set through Set*
											// are not overwritten by older header data.
											if ( m_PostingData == false ) {
												m_iIOOut1 = tmpbuf[idx1+15+18];
												m_iIOOut1 -= 0x30;
												
												m_iIOOut2 = tmpbuf[idx1+15+17];
												m_iIOOut2 -= 0x30;

												m_imageUpload = tmpbuf[idx1+15+16];
												m_imageUpload -= 0x30;

												m_imageEmail = tmpbuf[idx1+15+15];
												m_imageEmail -= 0x30;

											}
											
											// Pan and tilt positions are each three ASCII digits
											// at fixed offsets after the time string. For example,
											// "045" becomes 45.
											int position = 0;
											for ( i = 0 ; i < 3 ; ++i )												
												position = position * 10 + tmpbuf[idx1+15+17+6+i]-0x30;
											HorizontalPosition = position;
											
									    	position = 0;
											for ( i = 0 ; i < 3 ; ++i )												
												position = position * 10 + tmpbuf[idx1+15+21+6+i]-0x30;
											VerticalPosition = position;
										}

										// Reads the decimal digits after "Content-length: " and
										// stops at the first non-digit. For example, "12345\r\n"
										// gives bPos = 12345.
										if ( bGetLengthIdx >= 0 ) {
											k = idx0 + sub_length[2];
											bPos=0;
											while ( tmpbuf[k] >= (byte)0x30 && tmpbuf[k] <= (byte)0x39 ) {
												bPos = bPos * 10 + (tmpbuf[k] - (byte)0x30);
												k++;
											}
											iLength = bPos;
											
											// start of the JPEG data
											bGetLengthIdx += sub_length[0];
											// bGetLengthIdx now points at the first JPEG byte, and
											// allLength becomes the JPEG bytes already in tmpbuf.
											// For example, with the header ending at 120 and 4000
											// bytes buffered, 3880 bytes of image are present.
											allLength -= bGetLengthIdx;
											
											// Frame incomplete: the bytes so far are copied to
											// imgbuf, bPos becomes the remainder, and the loop
											// switches to body mode.
											if ( bPos > allLength ) {
												for ( i = 0 ; i < allLength ; ++i ) {
													imgbuf[i] = tmpbuf[i+bGetLengthIdx];
												}
												
												bPos -= allLength;
												Thread.sleep(2);
												continue;
											}
											else {
												// Frame complete: exactly bPos bytes go to imgbuf,
												// and whatever follows in tmpbuf belongs to later
												// frames.
												for ( i = 0 ; i < bPos ; ++i ) {
													imgbuf[i] = tmpbuf[i+bGetLengthIdx];
												}
												
												// When more than four frames' worth is buffered, the
												// loop looks for a later boundary starting 2*bPos
												// past the frame start. If one is found, data is
												// kept from that boundary and everything before it
												// is dropped so display catches up. Otherwise only
												// the current frame is removed.
												if ( allLength > (bPos * 4) ) {
													total = SearchString( bGetLengthIdx + bPos*2, allLength - bPos*2, 2 );
													
													if ( total >= 0 )
														allLength = (allLength + bGetLengthIdx) - total;
													else
													{
														allLength -= bPos;
														total = bGetLengthIdx + bPos;
													}
												}
												else
												{
													allLength -= bPos;
													total = bGetLengthIdx + bPos;
												}
												
												// Shifts the kept bytes to the start of tmpbuf so
												// the next header search begins at index 0.
												for ( i = 0 ; i < allLength ; ++i ) {
													tmpbuf[i] = tmpbuf[i+total];
												}
												// Hands the frame to the display thread. Restarting
												// frameLoop enters the drain loop until the display
												// thread clears the flag.
												BufferReady = true;
												bGetLengthIdx = -1;
												continue frameLoop;
											}
										}
									}
									else {
										// In body mode bPos counts down by each read. Reads never
										// exceed bPos, so once it reaches zero imgbuf holds the
										// whole frame and nothing past it was consumed.
										bPos -= count;
										if ( bPos <= 0 ) {
											BufferReady = true;
											bGetLengthIdx = -1;
											allLength = 0;
											continue frameLoop;
										}
									}
									
								}
								Thread.sleep(2);					//sleep for waiting data filed
							} catch ( Exception exception ) {
								BufferReady = false;
								exit = 1;
								break;
							}
						}
						// Without an exit request, the loop restarts with a fresh header search.
						// Otherwise it falls through to the break, and the connection is closed
						// below.
						if ( exit == 0 ) {
							Thread.sleep(3);
							bGetLengthIdx	= -1;
							continue;
						}
						m_bIsConnect   = false;
						
					} catch ( Exception exception )
					{
						System.err.println("<err>: Getting image connection broken.");
						m_bIsConnect   = false;
					}
					break;
				}
								
				// The frame rate reads 0 while disconnected. The outer loop reconnects unless Stop
				// cleared the run flag.
				m_fFrameRate  = 0;
				
				try
				{
					m_Input.close();
					m_Output.close();
					m_sktClient.close();

					m_Input	  = null;
					m_Output  = null;
					m_sktClient = null;

					m_bIsConnect  = false;
				}
				catch ( Exception exception )
				{
					System.err.println(exception);
				}
								
				if ( m_bImageThreadRun == false )
					res=0;  
			}
		}		
	}
	
	/**
	 * Simple search for marker spi in tmpbuf from idx up to endidx, returning the absolute index
	 * of the first full match or -1. The last start tried is endidx minus the marker length. For
	 * example, with endidx 100 and a 16-byte marker, starts 0 to 84 are checked. A negative idx is
	 * treated as 0.
	 */
	public int SearchString( int idx, int endidx, int spi ) {

		if ( idx < 0 ) idx = 0;
		int di;
		int ds = sub_length[spi];
		int sidx = sub_idx[spi];
		
		for ( di = idx ; di < endidx-ds+1 ; ++di ) {
			int i;
			for ( i = 0 ; i < ds ; ++i ) {
				if ( tmpbuf[di+i] != substring[i+sidx] ) break;
			}
			
			if ( i == ds ) return di;
		}
		
		return -1;
	}

	/**
	 * Returns CV_OK without contacting the camera. Time, trigger and position values come from
	 * frame headers parsed in run().
	 */
	public int GetRealTimeData()
	{
		
		return CV_OK;
	}


	/**
	 * Each call resets the frame counter, so the rate covers only the interval since the previous
	 * call.
	 */
	public String GetFrameRate()		//計算影像接收播放速度，即每秒可接收及播放Frame 數。
	{
		CalculateFrameRate();
		return (Float.toString(m_fFrameRate));
	}
	
	public int GetMotionDetectFlag() {
		return block_on;
	}

	/**
	 * Rounds to two decimals. For example, 37 frames over 2500 ms gives round(37 * 100000 / 2500)
	 * = 1480, and 1480 / 100 = 14.8 frames per second. A zero or negative interval reports 0 and
	 * resets the counter.
	 */
	public void CalculateFrameRate()	//計算影像接收播放速度，即每秒可接收及播放Frame 數。
	{
		try 
		{
			m_lTimerNow  = System.currentTimeMillis();			
			long lDeltaT = m_lTimerNow - m_lTimerPrev;
		if ( lDeltaT <= 0 ) {
			m_fFrameRate  = 0;
			m_lNumFrames = 0;
			return;
		}
			m_fFrameRate = Math.round((m_lNumFrames*100000.0f) / lDeltaT) / 100.0f;
			m_lNumFrames = 0;
			m_lTimerPrev = m_lTimerNow;
		} 
		catch ( Exception exception )
			{
				System.err.println(exception);
			}
	}
	
	/**
	 * Starts the display, post, sound and video threads only if they are not already running. The
	 * run flag is set before any thread starts, so none of their loops exits at once. Always
	 * returns CV_OK.
	 */
	public int Play() // 建立一個顯示影像執行緒
	{
		if ( m_bImageThreadRun == false )
		{
			m_bImageThreadRun = true;		

			m_trdCameraImageShow = new ImageShowThread();
			m_trdCameraImageShow.start(); 		//建立顯示影像的執行緒
			
			
			m_trdPostData        = new PostDataThread();
			m_trdPostData.start(); 			//建立傳送資料執行緒		
			
			m_trdCameraSound = new SoundThread();
			m_trdCameraSound.start(); 			//建立取得Sound 執行緒
			
			m_trdCameraImage = new Thread(this);				//建立影像執行緒
			m_trdCameraImage.start();

		}
		return CV_OK;
	}
	
	
	/**
	 * Only clears the run flag. Each thread notices it at its next loop check and closes its own
	 * sockets.
	 */
	public void Stop() // 停止顯示影像執行緒
	{
		m_bImageThreadRun = false;
	}

	public String GetRemoteHost()
	{
		return m_sRemoteHost;
	}

	public int GetRemotePort() //取得Camera Server 連接埠(Port)
	{
		return m_iRemotePort;
	}

	/**
	 * Takes effect on the next connection made by any thread.
	 */
	public int SetRemotePort(int RemotePort)  //設定Camera Server 連接埠(Port)
	{
		m_iRemotePort = RemotePort;
		return CV_OK;
	}

	public int GetTimeout() //取得網路連接逾時時間(毫秒)
	{
		return m_iTimeout;
	}

	/**
	 * Used as the read timeout for video and POST sockets opened later. The audio socket always
	 * uses 30 s.
	 */
	public int SetTimeout(int Timeout) //設定網路連接逾時時間(毫秒)
	{
		m_iTimeout = Timeout;
		return CV_OK;
	}

	public long GetPreviewFrameRate() //取得影像顯示速率(Frames/Sec)
	{
		return m_lPreviewFrameRate;
	}

	/**
	 * Stored and returned only. Neither the receiver, the display thread nor paint reads it.
	 */
	public int SetPreviewFrameRate(long PreviewFrameRate) //設定影像顯示速率(Frames/Sec)
	{
		m_lPreviewFrameRate = PreviewFrameRate;
		return CV_OK;
	}

	public double GetRotateAngle() //取得影像旋轉角度(Angle)
	{
		return m_dRotateAngle;
	}

	/**
	 * Stored and returned only. Neither the display thread nor paint reads it.
	 */
	public int SetRotateAngle(double RotateAngle) //設定影像旋轉角度(Angle)
	{
		m_dRotateAngle = RotateAngle;
		return CV_OK;
	}

	/**
	 * Compares the first num bytes, so both arrays must hold at least num bytes.
	 */
	private boolean CompareByteArray(byte [] b1, byte [] b2, int num)
	{
		int i;
		for ( i = 0 ; i < num ; ++i )
		{
			if ( b1[i] != b2[i] ) return false;
		}
		return true;				
	}

	public int GetIOIn1()	 //取得In1 狀態
	{
		return m_iIOIn1;
	}

	public int GetIOIn2()    //取得In2 狀態
	{
		return m_iIOIn2;
	}
	
	public int GetImageUpload()	 //取得ImageUpload 狀態
	{
		return m_imageUpload;
	}

	public int GetImageEmail()    //取得ImageEmail 狀態
	{
		return m_imageEmail;
	}

	public int GetIOOut1()	 //取得out1 狀態
	{
		return m_iIOOut1;
	}

	public int GetIOOut2()    //取得out2 狀態
	{
		return m_iIOOut2;
	}
	
	/**
	 * Queues an I/O control POST. It fails when the stream is down, or when a pending post is
	 * still in progress after 15 waits of 20 ms. Any nonzero argument is sent as 1. For example,
	 * (1, 0, 0, 1) produces "Trigger1=1&Trigger2=0&ImageUpload=0&ImageEmail=1\r\n\r\n". Being
	 * synchronized, only one Set* command can build a body at a time.
	 */
	public synchronized int SetTriggerState(int IOOut1, int IOOut2, int imageUpload, int imageEmail)	 //設定觸發狀態
	{
		int tryCount = 0;
		
		if ( !m_bIsConnect ) return CV_ERROR;
		while ( m_PostingData || m_PostingPanTiltData ) {
			++tryCount;
			if ( tryCount > 15 ) return CV_ERROR;

			try { Thread.currentThread().sleep(20); } catch ( Exception e ) {}
		}
		
		m_PostingData    		  = true;
		m_bIsRealTimeDataConnect  = false;
		post_function = 1;
		
		m_postdata       		  = new String("");
		
		if ( IOOut1 == 0 )
			m_postdata       		  = m_postdata.concat("Trigger1=0&");
		else m_postdata       		  = m_postdata.concat("Trigger1=1&");
		
		if ( IOOut2 == 0 )
			m_postdata       		  = m_postdata.concat("Trigger2=0&");
		else m_postdata       		  = m_postdata.concat("Trigger2=1&");
		
		if ( imageUpload == 0 )
			m_postdata       		  = m_postdata.concat("ImageUpload=0&");
		else m_postdata       		  = m_postdata.concat("ImageUpload=1&");
		
		if ( imageEmail == 0 )
			m_postdata       		  = m_postdata.concat("ImageEmail=0\r\n\r\n");
		else m_postdata       		  = m_postdata.concat("ImageEmail=1\r\n\r\n");

		// Cached values change immediately, so getters report the requested state while header
		// parsing is held off by m_PostingData.
		m_iIOOut1 = IOOut1;
		m_iIOOut2 = IOOut2;
		m_imageUpload = imageUpload;
		m_imageEmail = imageEmail;
		
		m_bIsPostDataConnect	  = true;
		
		return CV_OK;
	}
	
	
	/**
	 * Single-field setters resend the cached values of the other three fields alongside the new
	 * one.
	 */
	public int SetIOOut1(int IOOut1)	 //設定out1 狀態
	{		
		return SetTriggerState(IOOut1, m_iIOOut2, m_imageUpload, m_imageEmail);
	}
	
	public int SetIOOut2(int IOOut2)    //設定out2 狀態
	{
		return SetTriggerState(m_iIOOut1, IOOut2, m_imageUpload, m_imageEmail);
	}
	
	public int SetImageUpload(int imageUpload)	 //設定ImageUpload 狀態
	{		
		return SetTriggerState(m_iIOOut1, m_iIOOut2, imageUpload, m_imageEmail);
	}
	
	public int SetImageEmail(int imageEmail)	 //設定ImageEmail 狀態
	{		
		return SetTriggerState(m_iIOOut1, m_iIOOut2, m_imageUpload, imageEmail);
	}
	
	public int GetYear() // 取得Camera 西元年份
	{
		return m_iYear;
	}

	public int GetMonth() // 取得Camera 月份
	{
		return m_iMonth;
	}

	public int GetDay() // 星期幾
	{
		return m_iDay;
	}

	public int GetDate()  // 取得Camera 日期
	{
		return m_iDate;
	}

	public int GetHour() // 取得Camera 時
	{
		return m_iHour;
	}


	public int GetMinute() // 取得Camera 分
	{
		return m_iMinute;
	}


	public int GetSecond() // 取得Camera 秒
	{
		return m_iSecond;
	}

	public String GetTimeString() //取得Camera 日期時間字串
	{
		return m_sTimeString;
	}

	public String GetVersion() //取得版本
	{
		return Long.toString(20030123);
	}

	public boolean GetIsConnect() //是否與Camera Server 連線狀態
	{
		return m_bIsConnect;
	}

	public int GetHorizontalPosition() //取得攝影機Pan (左、右) 座標
	{
		return HorizontalPosition;
	}

	public int GetVerticalPosition() //取得攝影機Tilt (上、下) 座標
	{
		return VerticalPosition;
	}
	
	/**
	 * Queues a pan/tilt POST. func 1 moves by the stored step degrees, 2 moves to preset dat, 3
	 * saves the last parsed position under PositionName as preset dat, 4 clears preset dat, and 5
	 * sets swing mode. For example, func 1 with steps 5 and 5 and dat 3 sends
	 * "PanSingleMoveDegree=5&TiltSingleMoveDegree=5&PanTiltSingleMove=3". Any other func sends an
	 * empty body.
	 */
	public synchronized int SetPanTilt( int func, int dat) // 1 :degree , 2 :preset
	{
		int tryCount = 0;

		if ( !m_bIsConnect ) return CV_ERROR;
		while ( m_PostingData || m_PostingPanTiltData ) {
			++tryCount;
			if ( tryCount > 15 ) return CV_ERROR;
			
			try { Thread.currentThread().sleep(20); } catch ( Exception e ) {}
		}
		
		m_PostingData    		  = true;
		m_bIsRealTimeDataConnect  = false;
			
		String s = new String("");
		
		switch ( func ) {
			case 1: s = s.concat("PanSingleMoveDegree=");
				s = s.concat(Integer.toString(m_PanSingleMoveDegree ,10));
				s = s.concat("&TiltSingleMoveDegree=");
				s = s.concat(Integer.toString(m_TiltSingleMoveDegree ,10));
				s = s.concat("&PanTiltSingleMove=");
				s = s.concat(Integer.toString(dat ,10));
				break;
			
			case 2: s = s.concat("PanTiltPresetPositionMove=");
				s = s.concat(Integer.toString(dat ,10));
				break;
			
			case 3: s = s.concat("PanTiltHorizontal=");
				// Uses the position last parsed from a frame header, so it is only current while
				// frames are arriving.
				s = s.concat(Integer.toString(HorizontalPosition ,10));
				s = s.concat("&PanTiltVertical=");
				s = s.concat(Integer.toString(VerticalPosition ,10));
				
				s = s.concat("&SetName=");
				s = s.concat(PositionName);
				s = s.concat("&SetPosition=");
				s = s.concat(Integer.toString(dat,10));
				break;
				
			case 4: s = s.concat("ClearPosition=");
				s = s.concat(Integer.toString(dat ,10));
				break;				
				
			case 5: s = s.concat("PanTiltSwingMode=");
				s = s.concat(Integer.toString(dat ,10));
				break;				
			
			default:
				break;
		}
		s = s.concat("\r\n\r\n");
		
		post_function = 2;
		
		m_postdata       		  = s;
		m_bIsPostDataConnect	  = true;
		
		return CV_OK;
	}
	
	public int MovePanTiltDegree( int dat ) {
		return SetPanTilt(1, dat);		
	}
	
	public int MovePanTiltPosition( int dat ) {
		return SetPanTilt(2, dat);		
	}
	
	public int SetPosition( int dat ) {
		return SetPanTilt(3, dat);		
	}
	
	public int ClearPosition( int dat ) {
		return SetPanTilt(4, dat);		
	}
	
	public int SwingMode ( int dat ) {
		return SetPanTilt(5, dat);
	}
	
	//camera move degree
	public int PanSingleMoveDegree( int dat ) {
		// Only stores the step. It is sent with the next MovePanTiltDegree call.
		m_PanSingleMoveDegree = dat;		
		return 0;
	}

	public int TiltSingleMoveDegree( int dat ) {
		m_TiltSingleMoveDegree = dat;		
		return 0;
	}
	
	/**
	 * Used as the preset name by the next SetPosition call.
	 */
	public int SetName( String name ) {
		PositionName = new String(name);
		return 0;
	}
	
	/**
	 * Not validated. paint divides by this value, so 0 must not be passed.
	 */
	public int Zoom( int q ) {
		ratio =  q;
		return 0;
	}

	/**
	 * SoundOn and the sound thread flags change before the connection check, so local playback
	 * follows the request even when the POST cannot be sent. Turning sound on restarts the
	 * one-second hold, and turning it off asks the sound thread to stop the line. The body sends
	 * AudioMute=1 when sound is off.
	 */
	public synchronized int SetSound( int sound ) {
		int tryCount = 0;
		
		String g = new String( "" );
		if ( SoundOn != sound )
		{
			if ( sound == 1 )
				mute_start_time = System.currentTimeMillis();
			else
				turn_sound_off = true;		
		}
		SoundOn = sound;
		if ( !m_bIsConnect ) return CV_ERROR;
		while ( m_PostingData ) {
			++tryCount;
			if ( tryCount > 15 ) return CV_ERROR;
			
			try { Thread.currentThread().sleep(20); } catch ( Exception e ) {}
		}
		
		m_PostingData    		  = true;

		g = g.concat("AudioMute=").concat(SoundOn==0?"1":"0").concat("\r\n\r\n");
		post_function = 3;
		m_postdata       		  = g;
		m_bIsPostDataConnect	  = true;

		return CV_OK;
	}
	
	
	/**
	 * Sends the block mask as 25 '0'/'1' characters, where bit i becomes character i. This is the
	 * same layout init reads from MotionDetectionBlockSet, so block_on 33 gives
	 * "1000010000000000000000000".
	 */
	public synchronized int SetMotionDetect() {
		int tryCount = 0;
		
		String g = new String("");
		if ( !m_bIsConnect ) return CV_ERROR;
		while ( m_PostingData ) {
			++tryCount;
			if ( tryCount > 15 ) return CV_ERROR;
			
			try { Thread.currentThread().sleep(20); } catch ( Exception e ) {}
		}
		
		m_PostingData    		  = true;

		g = g.concat("ConfigTemp=Java&");
		g = g.concat("MotionDetectionBlockSet=");
		for ( int i = 0 ; i < 25 ; ++i )
			g = g.concat((block_on&(1<<i))!=0?"1":"0");

		g = g.concat("\r\n\r\n");
		
		post_function = 4;
		m_postdata       		  = g;
		
		m_bIsPostDataConnect	= true;
		
		return CV_OK;
	 }
	
	// dest = src, then two rounds of xor with key and nibble-wise xor with key[40..79]
	public void ComputePasswordEncryption20(byte[] dest, byte[] src, byte[] key)
	{
		// dest and src need at least 20 bytes and key at least 80, since the nibble step reads key
		// up to index 19 + 20 + 40 = 79. Bits 0 and 4 are tested after the first XOR and decide
		// whether the low or high nibble is also mixed with the second key half.
		int i, j;
		byte low, high;

		for ( i = 0 ; i < 20 ; ++i ) {
			dest[i] = src[i];
		}
		for ( i = 0 ; i < 2 ; ++i ) {
			for ( j = 0 ; j < 20 ; ++j ) {
				dest[j] ^= key[j + i*20];
				low = (byte)(dest[j] & 0x0f);
				high = (byte)(dest[j] & ~0x0f);
				if ( (dest[j] & 0x01) != 0 )
					low = (byte)((low ^ key[j + i*20 + 40]) & 0x0f);
				if ( (dest[j] & 0x10) != 0 )
					high = (byte)((high ^ key[j + i*20 + 40]) & 0xf0);
				dest[j] = (byte)(high | low);
			}
		}
	}
	
	/**
	 * Display thread. Every 2 ms it checks BufferReady, decodes imgbuf, waits a bounded time for
	 * the image to be prepared, builds the pixel copy when needed, and repaints. It always clears
	 * BufferReady afterwards so the receiver can deliver the next frame, even if this one failed.
	 */
	class ImageShowThread extends Thread 
	{
		//draw line in image
		
		public boolean CreateBlockImage() {
			
			// Copies the frame at panel size into a pixel array and paints grid lines and block
			// hatching into it. Each touched pixel keeps its alpha and is set to pure blue. For
			// example, a 320x240 panel gives 64x48 blocks.
			int h = imgHeight;
			int w = imgWidth;
			int[] pixels = new int[w * h];
			
			int block_width = w / block_num;
			int block_height = h / block_num;
			
			int draw_state = 0;	//0 thin line, 1 thick line
			Image target_image;
			
			// The frame is scaled only when its width differs from the panel. Otherwise the pixels
			// are grabbed as they are.
			if ( w != m_imgCamera.getWidth(null) ) {
				target_image = m_imgCamera.getScaledInstance(w, h, Image.SCALE_DEFAULT);						
				PixelGrabber pg = new PixelGrabber(target_image, 0, 0, w, h, pixels, 0, w);					
				try {
					pg.grabPixels();
				} catch (InterruptedException e) {
					m_imgProcess = null;					
					return false;
				}
			} else {

				target_image = m_imgCamera;					
				PixelGrabber pg = new PixelGrabber(target_image, 0, 0, w, h, pixels, 0, w);					
				try {
					pg.grabPixels();
				} catch (InterruptedException e) {
					m_imgProcess = null;					
					return false;
				}				
			}
			
			for (int y = 0 ; y < h ; y++ ) {
				// On each block row boundary except the first and last rows, 2*w pixels are
				// recoloured, which covers two full rows. For example, with a height of 240 that
				// is rows 48, 96, 144 and 192 plus the row below each. Other rows get two-pixel
				// vertical lines at each inner block column.
				if ( y > 0 && y % block_height == 0 && y < h - 1 ) {
					if ( draw_state == 0 ) {
						for (int x = 0 ; x < 2*w ; ++x) {
							int p = w*y+x;
							pixels[p] &= 0xFF000000;
							pixels[p] |= 0x000000FF;
						}
					} else {
						for (int x = 0 ; x < 4 * w ; ++x) {
							int p = w*(y-2)+x;
							pixels[p] &= 0xFF000000;
							pixels[p] |= 0x000000FF;
						}							
					}					
				} else {
					for ( int x = 1 ; x < block_num ; ++x ) {
						if ( draw_state == 1 ) {	//big range
							pixels[w*y + block_width*x - 2] &= 0xFF000000;
							pixels[w*y + block_width*x - 2] |= 0x000000FF;	
							pixels[w*y + block_width*x - 1] &= 0xFF000000;
							pixels[w*y + block_width*x - 1] |= 0x000000FF;
						}
						pixels[w*y + block_width*x] &= 0xFF000000;
						pixels[w*y + block_width*x] |= 0x000000FF;
						pixels[w*y + block_width*x + 1] &= 0xFF000000;
						pixels[w*y + block_width*x + 1] |= 0x000000FF;						
					}
				}
			}
			
			//draw grid inside selected blocks
			for ( int b =  0 ; b < block_num * block_num ; ++b ) {
				// Each enabled block is hatched with a line on every row inside it that is a
				// multiple of border_width, and a dot every border_width pixels along the other
				// rows. This gives an 8-pixel mesh that marks the block as active.
				if ( ((block_on >> b) & 0x00000001) != 0 ) {
					int border_width = 8;
					int start_x = (b % block_num) * block_width;
					int end_x = start_x + block_width;
					int start_y = (b / block_num) * block_height;
					int end_y = start_y + block_height;
					if ( draw_state == 1 )	border_width += 8;
					for ( int y = start_y ; y < end_y ; ++y) {
						
						if ( y > start_y && y % border_width == 0 ) {
							for (int x = start_x ; x < end_x ; ++x) {
								int p = w*y+x;
								pixels[p] &= 0xFF000000;
								pixels[p] |= 0x000000FF;
							}		
							
							if ( draw_state == 1 ) {
								for (int x = start_x ; x < end_x ; ++x) {
									int p = w*(y+1)+x;
									pixels[p] &= 0xFF000000;
									pixels[p] |= 0x000000FF;
								}									
							}
						} else {
							for ( int x = start_x + border_width ; x < end_x ; x+= border_width) {
								pixels[w*y + x] &= 0xFF000000;
								pixels[w*y + x] |= 0x000000FF;
								
								if ( draw_state == 1 ) {
									pixels[w*y + x + 1] &= 0xFF000000;
									pixels[w*y + x + 1] |= 0x000000FF;									
								}
							}
						}
						
					}										
				}
			}
			
			// Builds the displayed image from the edited pixel array.
			m_imgProcess = createImage( new MemoryImageSource( w, h, pixels, 0, w) );
			
			return (m_imgProcess != null);
		}
		
		public boolean CreateNewImage() {
			
			// Copies the decoded frame into a memory image of the same size. Off Windows, paint
			// draws this copy instead of the toolkit image.
			int h = m_imgCamera.getHeight(null);
			int w = m_imgCamera.getWidth(null);
			int[] pixels = new int[w * h];
			
			PixelGrabber pg = new PixelGrabber(m_imgCamera, 0, 0, w, h, pixels, 0, w);					
			try {
				pg.grabPixels();
			} catch (InterruptedException e) {
				m_imgProcess = null;					
				return false;
			}
			
			m_imgProcess = createImage( new MemoryImageSource( w, h, pixels, 0, w) );
			
			return (m_imgProcess != null);
		}
		
		/**
		 * Runs at top priority. Windows waits up to 35 ms for a frame to be prepared, and other
		 * systems wait up to 100 ms.
		 */
		public void run()						//執行緒開始
		{
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);		
			String osName = System.getProperty("os.name");
			
			int timeout = 35;
			
			
			if ( osName.indexOf("Windows") >= 0 )
				os_windows = true;
			else {
				os_windows = false;
				timeout = 100;
			}
			
			try 
			{	
				while ( m_bImageThreadRun ) 
				{
					if ( BufferReady ) 
					{						
						// Clearing both fields first means paint draws nothing instead of an old
						// or half-built frame while the new one is decoded.
						m_imgCamera = null;
						m_imgProcess = null;
						
						long mTime = System.currentTimeMillis();
						
						//Get image
				    	m_imgCamera = Toolkit.getDefaultToolkit().createImage( imgbuf, 0, iLength );

						// The frame is counted on arrival, before decoding is known to succeed.
						m_lNumFrames++;
						
						if ( m_imgCamera != null )
						{
							boolean prepared = true;
							// Polls the toolkit until the image is fully prepared. A frame that is
							// not ready within the timeout is dropped without a repaint.
							while (!Toolkit.getDefaultToolkit().prepareImage( m_imgCamera, m_imgCamera.getWidth(null), m_imgCamera.getHeight(null), null )) 
							{		
								Thread.sleep(1);							
								if ( System.currentTimeMillis() - mTime > timeout  ) 
								{
									prepared = false;
									break;
								}
							}
							
							if ( prepared && m_imgCamera != null ) 		
							{
								boolean created = true;
								if ( drawLine ) {
									created = CreateBlockImage();
								} else {
									if ( os_windows == false )
										created = CreateNewImage();
								}
								
								if ( created ) {
									Thread.sleep(3);
									repaint();
								}
							}
						}
						// Released whether or not the frame was shown, so a bad frame cannot stall
						// the receiver.
						BufferReady = false;
					}
					Thread.sleep(2);
				}
			} 
			catch ( Exception exception ) 
			{
			}			
		}
		
	}
	
	/**
	 * Polls the request flag every 30 ms and sends one queued POST per request while the threads
	 * are running.
	 */
	class PostDataThread extends Thread 
	{
		public void run()						//執行緒開始
		{
			
			while ( m_bImageThreadRun ) 
			{
				if( m_bIsPostDataConnect )
				{
					PostData();
				}

				try { Thread.currentThread().sleep(30); }  catch ( Exception e) { }
	        }
			
		}
		
		public void PostData()
		{
			// Sends the queued body with at most two attempts. The first uses Basic
			// authentication. If its status line is missing, not HTTP, or a 401, the challenge is
			// parsed and, when algorithm is above 0, the second attempt uses Digest. The second
			// attempt ends the loop whatever the reply.
			byte[] m_baCliCommand;
			String path = new String("");

			String m_szCliCmd = new String("");
			String digestAuthorization = new String("");

			boolean Auth = false, triedAuth = false;
			String realm = null;
			String qop = null;
			String nonce = null;
			BufferedReader in;
			
			  
			try
			{
				// The request line comes from post_function. For any other value, the request
				// starts directly with the Content-length header.
				switch ( post_function ) {
					case 1: 
						m_szCliCmd = m_szCliCmd.concat("POST /iocontrol.cgi HTTP/1.0\r\n");
						path = new String("/iocontrol.cgi");
						break;
					case 2: 
						m_szCliCmd = m_szCliCmd.concat("POST /pantiltcontrol.cgi HTTP/1.0\r\n");
						path = new String("/pantiltcontrol.cgi");
						break;
					case 3: 
						m_szCliCmd = m_szCliCmd.concat("POST /audiocontrol.cgi HTTP/1.0\r\n");
						path = new String("/audiocontrol.cgi");
						break;
					case 4: 
						m_szCliCmd = m_szCliCmd.concat("POST /motion.cgi HTTP/1.0\r\n");
						path = new String("/motion.cgi");
						break;					
				}			
				
				m_szCliCmd = m_szCliCmd.concat("Content-length: ");
				// Content-length counts characters, including the trailing blank line in the body.
				// With ISO-8859-1 each character is one byte, so this matches the bytes sent.
				m_szCliCmd = m_szCliCmd.concat(Integer.toString(m_postdata.length(), 10) );
				m_szCliCmd = m_szCliCmd.concat("\r\n");
				
				while ( true )
				{
					if(m_iRemotePort == 8481 ||
							m_iRemotePort == 80)
					{
						m_sktPostData = new Socket( m_sRemoteHost, 80 );
					}
					else
					{
						m_sktPostData = new Socket( m_sRemoteHost, m_iRemotePort );
					}
					
					m_sktPostData.setSoTimeout( m_iTimeout);
					m_PostDataInput = new DataInputStream(m_sktPostData.getInputStream());  
					m_PostDataOutput = new DataOutputStream(m_sktPostData.getOutputStream());   
					
					//Send password to Camera server
					String request;
					if ( Auth == true ) {
						request = m_szCliCmd + "User-Agent: user\r\nAuthorization: ";
						request = request + digestAuthorization;
					} else {
						request = m_szCliCmd + "User-Agent: user\r\nAuthorization: Basic ";
						request = request + m_sPassword;
					}
					
					request = request + "\r\n\r\n";
					
					request = request + m_postdata;
					
					m_baCliCommand = request.getBytes("8859_1");		//認證密碼訊息
					
					m_PostDataOutput.write(m_baCliCommand);
					
					// Gives the camera 30 ms to answer before the reply is read.
					Thread.currentThread().sleep(30);
					
					in = new BufferedReader( new InputStreamReader( m_sktPostData.getInputStream()));
					
					String s = in.readLine();
					// Success means an HTTP status line without 401. On the second attempt the
					// loop ends regardless, so a refused command is not retried again.
					if ( (s != null && s.indexOf("HTTP/") >= 0 && s.indexOf("401") == -1) || triedAuth )
						break;
						
					while ((s = in.readLine()) != null)  {
						
						if ( s.indexOf("WWW-Authenticate: ") < 0 ) continue;
							
						int i = s.indexOf("realm=")+7;
						realm = s.substring(i, s.indexOf('\"', i));
						
						i = s.indexOf("qop=")+5;
						qop = s.substring(i, s.indexOf('\"', i));
						
						i = s.indexOf("nonce=")+7;
						nonce = s.substring(i, s.indexOf('\"', i));
						
						break;
					}
					
					// retry once, with digest authentication when configured
					triedAuth = true;
					// With algorithm 0 the retry repeats the Basic header unchanged.
					if ( algorithm > 0 ) {
						digestAuthorization = GetDigestAuthentication("POST", path, realm, qop, nonce);
						Auth = true;
					}

					m_PostDataInput.close();
					m_PostDataOutput.close();
					in.close();
					m_sktPostData.close();
					
					m_PostDataInput  = null;
					m_PostDataOutput = null;
					m_sktPostData = null;
				}
				
			}
			catch ( Exception exception )
			{
				// Clearing the flags drops this command and lets the next Set* call proceed.
				System.err.println(exception);
				//close connection
				m_bIsPostDataConnect	= false;
				m_PostingData    		  = false;
				m_PostingPanTiltData      = false;
				return;  
			} //catch End
			
			//Close Socket.
			
			m_PostingData = false;
			// Closes the connection after the loop ended with a reply.
			try
			{
				m_PostDataInput.close();
				m_PostDataOutput.close();
				in.close();
				m_sktPostData.close();
				
				m_PostDataInput	  = null;
				m_PostDataOutput  = null;
				m_sktPostData = null;
			}
			catch ( Exception exception )
			{
				System.err.println(exception);
			}
			
			// If another Set* call claimed m_PostingData after the release above, the request flag
			// stays set so that command is sent on the next poll.
			if ( (m_PostingData == false) && (m_PostingPanTiltData == false) )  
				m_bIsPostDataConnect	  = false;
			
		}
	}

	/**
	 * Audio thread. It authenticates like the video thread, reads the WAV format from the stream
	 * header, opens an output line, and plays or discards incoming chunks depending on SoundOn.
	 */
	class SoundThread extends Thread 
	{
		/**
		 * Size of rData, which receives every socket read.
		 */
		int ExternalBufferSize = 64000;
		/**
		 * Requested size of the output line buffer.
		 */
		int InternalBufferSize = 64000;	//Size of the line buffer
		
		//play sound
        SourceDataLine line = null;
        
        String request = null;
        
    	Socket        m_sktSound = null;
        DataInputStream    m_soundInput = null;
        DataOutputStream   m_soundOutput = null;
        AudioFormat soundFormat = null;        
        DataLine.Info info = null;

        int nRead = 0, retry = 0;
        byte[] rData = new byte[ExternalBufferSize];
        byte[] m_GetSoundString = null;
        
        String realm = null;
    	String qop = null;
    	String nonce = null;
        
        boolean delay_try = false;
		
		/**
		 * In motion-detection mode no audio is played. Each pass of the outer loop is one
		 * connection, and it reconnects after any error while the run flag is set.
		 */
		public void run()						//執行緒開始		
		{
			if ( drawLine ) {
				return;
			}
			
			while ( m_bImageThreadRun == true )
			{
				try 
				{
					// The first attempt always uses Basic authentication. The handshake below
					// switches to Digest from the server's challenge when algorithm is above 0.
					if ( algorithm == 0 || algorithm == 2 )
						request = new String("GET /audio.cgi HTTP/1.0\r\nUser-Agent: user\r\nAuthorization: Basic ");
					else 
						request = new String("GET /dgaudio.cgi HTTP/1.0\r\nUser-Agent: user\r\nAuthorization: Basic ");
					request = request.concat(m_sPassword);
					request = request.concat("\r\n\r\n");
					m_GetSoundString          = request.getBytes("8859_1");
					
					while ( true ) {
						Thread.currentThread().sleep(100);
						if ( m_bImageThreadRun == false ) return;
						if ( m_iRemotePort == 8481 || m_iRemotePort == 80 )
							m_sktSound = new Socket( m_sRemoteHost, 80 );
						else 
							m_sktSound = new Socket( m_sRemoteHost, m_iRemotePort );
						
						// Audio uses a fixed 30 s read timeout instead of the Timeout parameter.
						m_sktSound.setSoTimeout( 30000 );        
						m_sktSound.setKeepAlive(true);
						m_soundInput = new DataInputStream(m_sktSound.getInputStream());  
						m_soundOutput = new DataOutputStream(m_sktSound.getOutputStream());
						m_soundOutput.write(m_GetSoundString);
						// Only a 200 in the first 64 bytes starts playback. Otherwise the
						// challenge is parsed and the request is rebuilt as in the video
						// handshake, waiting about 10 s after a 501.
						m_soundInput.read( rData, 0, 64 );                
						
						String g = new String( rData, 0, 64 );		

						if ( g != null && g.indexOf("HTTP/") >= 0  ) {
							int indexsnd = g.indexOf("200");
							
							if ( indexsnd >= 0 ) break;
							
							indexsnd = g.indexOf("501");		//check too much user
							if ( indexsnd >= 0 ) {
								delay_try = true;
							}					
						}
						
						BufferedReader in = new BufferedReader(new InputStreamReader(m_sktSound.getInputStream()));
						
						String s = null;
						while ((s = in.readLine()) != null)  {
							if ( s.indexOf("WWW-Authenticate: ") < 0 ) continue;
								
							int i = s.indexOf("realm=")+7;
							realm = s.substring(i, s.indexOf('\"', i));
							
							i = s.indexOf("qop=")+5;
							qop = s.substring(i, s.indexOf('\"', i));
							
							i = s.indexOf("nonce=")+7;
							nonce = s.substring(i, s.indexOf('\"', i));
							
							break;
						}
						
	                    
						if ( algorithm == 0 ) {
							request = new String("GET /audio.cgi HTTP/1.0\r\nUser-Agent: user\r\nAuthorization: Basic ");
							request = request.concat(m_sPassword);
						} else if ( algorithm == 1 ) {
							String result = GetDigestAuthentication("GET", "/dgaudio.cgi", realm, qop, nonce);
							request = new String("GET /dgaudio.cgi HTTP/1.0\r\nUser-Agent: user\r\nAuthorization: ");
							request = request.concat(result);
						} else {
							String result = GetDigestAuthentication("GET", "/audio.cgi", realm, qop, nonce);
							request = new String("GET /audio.cgi HTTP/1.0\r\nUser-Agent: user\r\nAuthorization: ");
							request = request.concat(result);
						}
						request = request.concat("\r\n\r\n");
						m_GetSoundString = request.getBytes("8859_1");
						
						
						m_soundInput.close();
						m_soundOutput.close();
						in.close();
						m_sktSound.close();
						
						
						m_soundInput  = null;
						m_soundOutput = null;
						m_sktSound = null;
						
						if ( delay_try == true ) {
							Thread.currentThread().sleep(10000);
						}
						
						delay_try = false;				
					}

	                // Reads until a blank line followed by the four marker bytes that open the
	                // wave header appears. headerLength then points past the blank line, at the
	                // start of the wave header. If rData fills first, the next read returns 0 and
	                // the EOFException ends this connection.
	                int headerLength = 44;
	                float rate = 0;
	                int bits = 16, channels =1 ;
	                nRead = 0;
	                int find_start = 0;
	                
	                do  {
	                	int got = m_soundInput.read( rData, nRead, rData.length - nRead );
	                	if ( got <= 0 ) throw new java.io.EOFException("no wave header");	//stream ended or buffer full
	                	nRead += got;
		                //find header
		                for (headerLength = 0 ; headerLength < nRead-7 ; ++headerLength) {
		                	if ( rData[headerLength] == 0x0D && rData[headerLength+1] == 0x0A && 
		                		 rData[headerLength+2] == 0x0D && rData[headerLength+3] == 0x0A &&
		                		 rData[headerLength+4] == 0x52 && rData[headerLength+5] == 0x49 &&
		                		 rData[headerLength+6] == 0x46 && rData[headerLength+7] == 0x46 ) {
		                		find_start = 1;
		                		headerLength += 4;
		                		break;
		                	}
		                }
		                
		                Thread.currentThread().sleep(3);
	                } while ( nRead != -1 && find_start == 0 );

	                // 將Ｗave sample rate 以 Java 語言作解碼動作：
	                rate  = (rData[headerLength + 24] & 0xFF) + ((long) (rData[headerLength + 25] & 0xFF) << 8) + ((long) (rData[headerLength + 26] & 0xFF) << 16) + ((long) (rData[headerLength + 27] & 0xFF) << 24); // Sample Rate
	                // Format fields are little-endian, with channels at offset 22, sample rate at
	                // 24 and bits per sample at 34. For example, rate bytes 40 1F 00 00 give 8000
	                // Hz. Adding 44 skips the whole header, so headerLength then points at the
	                // first sample.
	                channels = rData[headerLength + 22] + (rData[headerLength + 23] << 8);
	                bits = rData[headerLength + 34] + (rData[headerLength + 35] << 8);
	                headerLength += 44;
	                
	                // The audio is treated as signed little-endian PCM, matching the byte order of
	                // the header fields.
	                soundFormat = new AudioFormat(rate, bits, channels, true, /* 是否use signed data */ false /* 是否use big endian */);
	                info = new DataLine.Info(SourceDataLine.class, soundFormat, InternalBufferSize);
	                line = (SourceDataLine) AudioSystem.getLine(info);
                    line.open(soundFormat, InternalBufferSize);
                    int currentBufferSize = line.getBufferSize();
                    
                    // Line.getControl throws IllegalArgumentException if the line has no MUTE
                    // control. That exception is caught below and the thread reconnects.
                    muteControl = (BooleanControl)line.getControl(BooleanControl.Type.MUTE);

                    int i = 0;	                
	            	// Holds the line stopped for one second from now. Incoming audio is read and
	            	// discarded meanwhile.
	            	mute_start_time = System.currentTimeMillis();
	            	// A 16-bit value taken from the two bytes at offsets 62 and 63 past the first
	            	// sample, high byte first. It sets the peak of the fade-in ramp.
	            	int fadeLevel = (rData[headerLength+63] << 8) | (rData[headerLength+62] & 0xFF);
	            	
	            	nRead = 0;
	            	
	            	retry = 0;
	                // Only a read of -1 in the sound-on branch, or Stop, ends this loop. Reads in
	                // the other branches do not update nRead.
	                while ((nRead != -1) && (m_bImageThreadRun == true)) 
	                {
  
						// keep the line muted for one second after sound was turned on
						if ( mute_start_time != 0 ) {						
							if ( (System.currentTimeMillis() - mute_start_time) > 1000 ) {
								line.start();
								mute_start_time = 0;
								turn_sound_on = true;
							}
							else { 
								m_soundInput.read( rData, 0, rData.length);
							}
						}
	                       
						// When sound is off, the line is stopped once and the socket keeps being
						// drained every 30 ms so the connection stays open.
						if ( SoundOn == 0 ) {
							//terminal sound
							if ( turn_sound_off == true ) {
								turn_sound_off = false;
								line.stop();
							}
							Thread.currentThread().sleep(30);
							m_soundInput.read( rData, 0, rData.length);
						} else {
	                    	Thread.currentThread().sleep(8);
		                    nRead = m_soundInput.read( rData, 0, rData.length);
		                    
		                    // fade in the first samples after sound was turned on
		                    if ( turn_sound_on == true && nRead >= 64 ) {
		                    	turn_sound_on = false;
	        					line.flush();
		                    	
		                    	for ( int kk = 0 ; kk < 32 ; ++kk ) {
		                    		i = (fadeLevel / 32) * kk;
		                    		rData[kk*2] = (byte) (i & 0xFF);
		                    		rData[kk*2+1] = (byte) ((i >> 8) & 0xFF);
		                    	}
							}

		                    // drop data when too much is queued in the line
		                    if ( nRead > 0 && (currentBufferSize - line.available()) / (channels * 256) < 50 ) {
	                    		if ( line.available() >= nRead )
	                    			line.write(rData, 0, nRead );
	                    		else
	                    			line.flush();
							}
	                    	
						}
	                }
				}
				catch ( Exception exception )
				{
					exception.printStackTrace();
					
				}              	                

                // Releases the line and socket for this connection. The outer loop then reconnects
                // while the run flag is set.
                try
                {
                	if ( line != null ) {
                		line.flush();
                		line.stop();
                		line.close();
                	}
                    line = null;
                    soundFormat = null;
                    info = null;
     				
                    m_soundInput.close();
					m_soundOutput.close();
					m_sktSound.close();

					m_soundInput	  = null;
					m_soundOutput  = null;
					m_sktSound = null;   
                }
                catch ( Exception exception )                
                {
                    System.err.println(exception);
                }                
			}
		
		}
	}	
}
