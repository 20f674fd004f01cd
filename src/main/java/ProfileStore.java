/*
 * Keeps the player profile in one record of a MIDP record store and turns it into, and back from,
 * a flat stream of UTF strings and ints. getInstance builds one shared instance whose constructor
 * calls load. load opens or creates the store, and on first run it adds an empty record 1 so that
 * save can overwrite it later. load and save visit the fields in the same order, so that order
 * alone defines the record layout. Most values are static and shared by all readers of
 * ProfileStore; the name, flags and tag live on the instance.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class ProfileStore {
    public String playerName = "Player";
    
    public static int lastLevel = 0;
    
    public static int lives = 6;
    
    public static int score = 0;
    
    public static int speed = 1;
    
    public static int difficulty = 1;
    
    public boolean musicOn = false;
    
    public boolean tutorialSeen = true;
    
    public boolean hasSave = false;
    
    public boolean fullscreen = false;
    
    public byte[] extraData = { 0 };
    
    public String profileTag = "";

    /**
     * All four level arrays hold 12 slots, but load and save only move slots 0 to 8, so slots 9 to
     * 11 keep whatever is in memory.
     */
    public static int[] levelUnlocks = new int[ 12 ];

    public static int[] levelStars = new int[ 12 ];

    public static int[][] levelStats = new int[ 12 ][ 4 ];

    public static int[][] levelStatsAlt = new int[ 12 ][ 4 ];

    public static int[] cheatFlags = new int[ 4 ];
           
    private static ProfileStore instance;

    /**
     * The midlet argument is passed to the constructor but not read there. If load throws on the
     * first call, instance stays null and the next call tries again.
     */
    public static synchronized ProfileStore getInstance( Superboat midlet ) throws IOException, RecordStoreException {
        if( instance == null ) {
            instance = new ProfileStore( midlet );
        }
        
        return instance;
    }
    
    private ProfileStore( Superboat midlet ) throws IOException, RecordStoreException {
        load();
    }
             
    private synchronized void load() throws IOException, RecordStoreException {
        RecordStore rs = null;
        DataInputStream is = null;
        try {
            // Opening with create set to true makes the store on first run; save opens with create
            // false and depends on this having happened.
            rs = RecordStore.openRecordStore( "xyz", true );
            if ( rs.getNumRecords() == 0 ) {
                // A fresh store gets an empty record so that record 1 exists for save's setRecord.
                rs.addRecord( null, 0, 0 );
            } else {
                byte []buf;          
                // A null record leaves every field at its current value.
                if( ( buf = rs.getRecord( 1 ) ) != null ) {
                    is = new DataInputStream( new ByteArrayInputStream( buf ) );
                    try {
						playerName = is.readUTF();
						
						// Each int is narrowed through byte, so only values from -128 to 127 come
						// back unchanged; a saved score of 300 reads back as 44.
						lastLevel = (byte) is.readInt();
						lives = (byte) is.readInt();
						score = (byte) is.readInt();
						speed = (byte) is.readInt();
						difficulty = (byte) is.readInt();
						// A stored zero for speed or difficulty is treated as unset and replaced
						// by 1.
						if (speed == 0)
							speed = 1;
						if (difficulty == 0)
							difficulty = 1;
						// Any non-zero int reads as true, which matches save writing 1 or 0.
						if (is.readInt() == 0)
							musicOn = false;
						else
							musicOn = true;
						if (is.readInt() == 0)
							tutorialSeen = false;
						else
							tutorialSeen = true;
						if (is.readInt() == 0)
							hasSave = false;
						else
							hasSave = true;
						if (is.readInt() == 0)
							fullscreen = false;
						else
							fullscreen = true;
						extraData[0] = (byte) is.readInt();
						profileTag = is.readUTF();
						
						for (int t = 0; t < 9; t++) {
						    levelUnlocks[t] = is.readInt();
						    
						    levelStars[t] = is.readInt();
						    
						    levelStats[t][0] = is.readInt();
						    levelStats[t][1] = is.readInt();
						    levelStats[t][2] = is.readInt();
						    levelStats[t][3] = is.readInt();
						}
						
						// This pass reads levelUnlocks and levelStars again and overwrites the
						// first pass's values; save writes the same arrays in both passes, so the
						// two copies agree.
						for (int t = 0; t < 9; t++) {
						    levelUnlocks[t] = is.readInt();
						    
						    levelStars[t] = is.readInt();
						    
						    levelStatsAlt[t][0] = is.readInt();
						    levelStatsAlt[t][1] = is.readInt();
						    levelStatsAlt[t][2] = is.readInt();
						    levelStatsAlt[t][3] = is.readInt();
						}
						
						for (int t = 0; t < 4; t++)
						    cheatFlags[t] = is.readInt();
					} catch (Exception e) {
					    // A short or corrupt record stops reading here: fields read before the
					    // error keep their new values, and the rest keep their old ones.
					    System.out.println("in rms " + e);
					}
                }
            }
        } finally {
            // Each close is tried on its own, so a failure in one does not skip the other.
            if( is != null ) try {
                is.close();
            } catch( Exception ignored ) {}
            if( rs != null ) try {
                rs.closeRecordStore();
            } catch( Exception ignored ) {}
        }
    }
    
    /**
     * Fields are written in exactly the order load reads them; changing one side without the other
     * shifts every later value.
     */
    public final synchronized void save() throws IOException, RecordStoreException {
        RecordStore rs = null;
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream( bo );
        try {
			os.writeUTF(playerName);
			os.writeInt(lastLevel);
			os.writeInt(lives);
			os.writeInt(score);
			os.writeInt(speed);
			os.writeInt(difficulty);
			if (musicOn)
				os.writeInt(1);
			else
				os.writeInt(0);
			if (tutorialSeen)
				os.writeInt(1);
			else
				os.writeInt(0);
			if (hasSave)
				os.writeInt(1);
			else
				os.writeInt(0);
			if (fullscreen)
				os.writeInt(1);
			else
				os.writeInt(0);
			os.writeInt(extraData[0]);
			os.writeUTF(profileTag);
			
			for (int t = 0; t < 9; t++) {
			    os.writeInt(levelUnlocks[t]);
			    
			    os.writeInt(levelStars[t]);
			    
			    os.writeInt(levelStats[t][0]);
			    os.writeInt(levelStats[t][1]);
			    os.writeInt(levelStats[t][2]);
			    os.writeInt(levelStats[t][3]);
			}
			
			for (int t = 0; t < 9; t++) {
			    os.writeInt(levelUnlocks[t]);
			    
			    os.writeInt(levelStars[t]);
			    
			    os.writeInt(levelStatsAlt[t][0]);
			    os.writeInt(levelStatsAlt[t][1]);
			    os.writeInt(levelStatsAlt[t][2]);
			    os.writeInt(levelStatsAlt[t][3]);
			}
			
			for (int t = 0; t < 4; t++)
			    os.writeInt(cheatFlags[t]);
			
            byte[] buf = bo.toByteArray();
            // Opens without create, so it needs the store and record 1 that load made; the whole
            // record is replaced in one setRecord call.
            rs = RecordStore.openRecordStore( "xyz", false );
            rs.setRecord( 1, buf, 0, buf.length );
        } finally {
            try { os.close(); } catch( Exception ignored ) {}
		if( rs != null ) try { rs.closeRecordStore(); } catch( Exception ignored ) {}
        }

    }
}
