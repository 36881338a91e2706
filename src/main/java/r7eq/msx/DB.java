/*
 * Creates and upgrades a local SQLite database, sys.db, with three tables: one user row, a game
 * list with a play counter, and a score log. onCreate builds each table with CREATE TABLE IF NOT
 * EXISTS and then probes the user and game tables by reading a column from their first row. When
 * that read throws, the table counts as empty and gets seeded, so rerunning onCreate leaves
 * existing rows alone. onUpgrade drops only the game table and reruns onCreate, so the game list
 * is rebuilt from the built-in names while user and score rows are kept.
 */
package r7eq.msx;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DB extends SQLiteOpenHelper
{
	/**
	 * SQLiteOpenHelper compares this with the version stored in the file; raising it makes the
	 * framework call onUpgrade on existing installs.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "sys.db";
	public DB(Context context)
	{
		// A null cursor factory makes the helper use the default cursor type.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// UsrID is an INTEGER PRIMARY KEY, so a second row with ID 0 would clash with the seeded
		// one.
		String CreateTable = "CREATE TABLE IF NOT EXISTS `sys_user` ( `UsrID` INTEGER PRIMARY KEY, `UsrType` INTEGER, `UsrSettings` TEXT, `UsrName` TEXT, `UsrCountry` INTEGER, `UsrMobile` TEXT, `UsrEMail` TEXT, `UsrLast` TEXT);";
		// IF NOT EXISTS lets onCreate run again from onUpgrade while this table still exists.
		db.execSQL(CreateTable);
		// Seed the default user row only when the table has no readable row yet
		try (Cursor cur = db.rawQuery("SELECT * FROM `sys_user`", null))
		{
			cur.moveToFirst();
			// Index 2 is UsrSettings; on an empty table moveToFirst returns false and this read
			// throws CursorIndexOutOfBoundsException, which sends control to the seeding block,
			// while a stored empty or null value does not throw.
			cur.getString(2);
		}
		catch (Exception ex)
		{
			// The default row uses ID 0, zero for numbers and empty strings for text, so later
			// reads of a fresh install get empty strings rather than nulls.
			ContentValues cv = new ContentValues();
			cv.put("UsrID", 0);
			cv.put("UsrType", 0);
			cv.put("UsrSettings", "");
			cv.put("UsrName", "");
			cv.put("UsrCountry", 0);
			cv.put("UsrMobile", "");
			cv.put("UsrEMail", "");
			cv.put("UsrLast", "");
			// SQLiteDatabase.insert reports a failed row by returning -1 instead of throwing, so a
			// clash here would not abort onCreate.
			db.insert("sys_user", null, cv);
		}

		// With AUTOINCREMENT the ids follow insertion order, so on a new table the first name in
		// the list gets 1, the second 2, and so on.
		CreateTable = "CREATE TABLE IF NOT EXISTS `sys_game` ( `GamID` INTEGER PRIMARY KEY AUTOINCREMENT, `GamName` TEXT, `GamPlay` INTEGER);";
		db.execSQL(CreateTable);
		// Fill the game list only when the table is still empty
		try (Cursor cur = db.rawQuery("SELECT * FROM `sys_game`", null))
		{
			cur.moveToFirst();
			// Index 1 is GamName; only an empty table makes this throw, since a null name just
			// returns null.
			cur.getString(1);
		}
		catch (Exception ex)
		{
			// The single string is split on spaces, so each token becomes one row and a name
			// cannot itself contain a space.
			String[] gameNames = "10YARD 1942-1 1942-2 AE ALESTE ALFAROID ALIENS ARAMO ARKANOID A_ A_123 A_Abc-a A_Abc-e A_Artist A_B A_Basari A_Blata A_Computer A_CrossWord A_Djaw A_Energy A_Ex A_Faces A_Hassan A_Head-tail A_Histroy A_InformationRace A_Islam A_Kh A_Kofi A_Koskza A_Ksoor2 A_Ln A_M-D A_Makka A_Malik A_Memory A_Mg A_Mn A_N-t A_P-M A_Puzle A_Qs A_Quran A_Says A_Seahorse A_Seboy1 A_Seboy2 A_SecretWord A_Sets A_She3r A_Sina1 A_Sina2 A_SmallSerch A_Test1 A_Test2 A_Test3 A_TheZoo A_World A_Writer A_alibaba A_arabWorld A_arabicW A_around A_athar A_basic A_believe A_child A_equation A_face1 A_face2 A_lets1 A_lets3 A_logo-a A_lt A_mkzofat A_p-w A_sakhr A_small A_spaceArith A_table A_touch A_watch A_zaka1 A_zaka2 Advenchuta Alcazar Alien8 AmericanTruck Anaza Anty Arkanoid2 Arsene2 Arubatoros BALANCE BANANA BDash BECKY BHEAD BILLIARD BOGGY BOUNCING B_Aalamna B_Alaalden B_Amgadna B_Basic B_Box B_Game B_Hasan B_Kanz B_Lady B_Meaning B_Morshd B_Mror B_Muf B_Musaed B_Physical B_Rakam B_Sanfor B_Sindbad B_Space B_Think B_ak B_albayan B_country B_knowledge B_ksoor B_wolf B_writer Backgammon Bankpanic Batman BattleCross BeTiled BeeZ Blagger BlockadeRunner BokosukaWars BomberMan BomberManSpecial Bomberking Boogiewoogiejungle Boomerang Bosconian Bouken BreakIn BreakOut BubbleBobble BurgerTime ButamaruPants CHESS COASTER CandooNinja CannonBall CaptainChef Captaincosmo CarJamboree CasioDaishogaiKeiba CasioWorldopen Casio_basic ChacknPop ChampionBoxing ChampionIceHockey ChampionKendou ChampionSoccer CheckersInTantanTanuki Choplifter CityConnection ColorBall ComeOnPicot Commando CosmoExplorer CourageousPerseus Craze Crusader D-Day DARWIN DSLAYER4 D_Basic1 D_BlueW D_Dic_Math D_EddieKiddJumpChallenge D_Examen D_FEEDBACK D_FRANTIC D_GORBYPIP D_GREMLINS2 D_HARADIUS D_HIDEFOS1 D_LAYDOCK D_LEM D_LIVINGstone D_NOFUSS D_NOSH D_PACMANIA D_PUYO D_SQUEEK D_bladelo D_blbeard D_bmxsim D_califgms D_dante D_didaesh D_dwarrior D_eggbert2 D_elite D_fhms D_fredhard D_genghis D_ghostbusters D_herzog D_icebreak D_ikari D_kpiball D_maniasp1 D_maniasp2 D_matchd2 D_mkiss D_mythos D_nights D_nyancle D_paccy D_pharaoh D_pyramid D_r-type D_rescatea D_sonyc D_toponederland D_topowereld D_untouch D_winthawk Daidasso Daiva4 DamBusters DemonCrystal DigDug DonkeyKong Doordoor Dragon Dragonslayer1 Drainer EGGER EN-NIGHT EN-SKATE EXINNOVA Eidolon ElevatorAction Exerion1 Exerion2 ExoideZ F15 F16 FAIRY FAMICLE FairylandStory FantasmSoldier FantasyZone1 FinalJustice FinalZone FireRescue FlashSplash Flicky Flics FlightDeck2 Flightsim Flipperslipper FormationZ FrontLine FruitSearch FunkyMouse GALAXIAN GIRLY GO GPworld GRIDWARS GhostFlight Goddess Golvellius Gozira3D GrogsRevenge Gulkave Gyrodine HadesunoMonsho Hangon HauntedHouse Heist Helitank Hero HighWayStar Honkball Hydlide3 ILCHON Iceworld Inspectorz JetSetWilly Jump JumpCoaster K_A1Spirit K_ATHLAND2+ K_ATHLAND2 K_BAKERY+ K_BAKERY K_Baseball K_CrazyTrain K_F1spirit K_FireBird+ K_FireBird K_Frogger+ K_Frogger K_GOEMON+ K_GOEMON K_Gryzor K_Kingkong2 K_KungFu+ K_KungFu K_Mgeare1 K_Mgeare2 K_Nemesis1+ K_Nemesis1 K_Nemesis2+ K_Nemesis2 K_Nemesis3+ K_Nemesis3 K_Pennant1 K_Pennant2 K_Salamand+ K_Salamand K_Salamander+ K_Salamander K_Sparkie K_Spmanbow+ K_Spmanbow K_TwinBee+ K_TwinBee K_Valley21+ K_Valley21 K_Valley22+ K_Valley22 K_antarticadventure+ K_antarticadventure K_billiard K_boxing+ K_boxing K_cabbage+ K_cabbage K_circus+ K_circus K_cobra+ K_cobra K_football+ K_football K_gberet K_goonies+ K_goonies K_hyper1+ K_hyper1 K_hyper2+ K_hyper2 K_hyper3+ K_hyper3 K_jaguar+ K_jaguar K_juno K_knight+ K_knight K_magical_tree+ K_magical_tree K_monkey+ K_monkey K_mopiran+ K_mopiran K_olympic1+ K_olympic1 K_olympic2+ K_olympic2 K_parodius+ K_parodius K_pilot+ K_pilot K_pingpong K_pippols+ K_pippols K_qbert+ K_qbert K_rally+ K_rally K_road+ K_road K_usas+ K_usas K_valley+ K_valley KeystoneKapers Kindknight King-Balloon KittysGreatAdventure KnightLore Kung-Fu KungFuMaster LAPTICK2 Legendofkage LodeRunner LodeRunner1 LodeRunner2 Lot_Lot Lunarball MACROSS MALAIK MONMON MRGHOST M_basari M_computer M_count M_electric M_english M_english2-1 M_english2-2 M_exercise M_game M_geometry M_grammar1-1 M_grammar1-2 M_grammar2-1 M_math1-2 M_math2-1 M_math2-2 M_math3-1 M_math3-2 M_olom1-1 M_olom2-1 M_olom2-2 M_olom2-3 M_olom3-1 M_olom3-2 M_table M_tom-jery1 M_tom-jery2 MadRider MidnightBuilding MiniGolf Mirai MoleMole2 MonsterHunter MonstersFair MoonPatrol Mrchin NightShade NinjaKun NinjaPrincess Nyorols OGRE OLDSKOOL OUTRUN OldMacFarmer Othello PANDA PAYLOAD PREDATOR PUNCHY Pairs Panther Pegasus PenguinWars1 PenguinWars2 PineApplin Pipi Pitfall1 Pitfall2 Playball PoliceStory Pooyan Projecta2 Protector Quinpl REDZONE RISEOUT Raidon Rally-X ReturnOfZelda RiverRaid RollerBall SCRAMBLE SELENIAK SLAYER41 SOKOBAN STRATEGI Scion Senjyo Sinbad Skicommand Skooter Sofia SpaceMazeAttack SpaceTrouble Spacecamp Spelunker SquareDancer Squishem StarSoldier StarWars Starblazer Starforce Starship StepUp Stepper Stilus Stoneofwisdom StrangeLoop SuperDrinker SuperGolf SuperLaydock SuperSoccer Sweetacorn Swing TAWARA THEXDER Tank TearofNile Telebunnie TetraHorror Tetris Theseus Thunderball Toproller TowerofDruaga Traffic Turboat Ultraman Vaxol Volguard Warroid Woodypoco XEVIOUS XYZOLOG YellowSubmarine ZANAC-EX ZAXXON ZOOM909 Zaider Zanac1986 Zanac1988 ZexasLimited Zoids Zombiehunter actman alibaba americansoccer androgynus aquattack ashguine bagman balloon battle_of_the_moon_castle beamrider brucelee caos carfight champion_pro_wrestling chocobo choroq clapton2 condori crazycar cso danger-4 david2 decathlon donkey dorodon dragonbuster dragonking dunkshot eatblue egger2 factory fantasyzone2 flappy galaga glider gprider guardic gundam gunfright hardball heavyboxing holeinone holeinonepro indian invaders iremkarate jpwinkle lemans2 leonard lotusf3 magical_kid_wiz malaya manes mappy mayhem maze mikkoku mistery mouser mrmole night-knight ninja ninja2 ninjakage oilswell pacman paskha pastfind pengmind penguincafe penguinland pillbox platform pretty-s rambo rambose rastansaga replicart sausage scarlet7 seahunt shooting sinkking snakeit soukoban spacewk1 spacewk2 spider squadron srunner ssnake stratos sudoku superboy2 tet8k tjdev topplezip topplezip1 tvirus txupi ugamma wildride winvader wonder wrangler xpong zwz".split(" ");
			for (String gname : gameNames)
			{
				ContentValues cv = new ContentValues();
				cv.put("GamName", gname);
				// Every game starts with a play count of zero.
				cv.put("GamPlay", 0);
				// SQLiteOpenHelper runs onCreate and onUpgrade inside one transaction, so all
				// these inserts commit together or not at all.
				db.insert("sys_game", null, cv);
			}
		}

		// sys_score has no key and links to games by name in ScrGame, not by GamID; ScrDate is
		// filled with the UTC insert time when a row leaves it out.
		CreateTable = "CREATE TABLE IF NOT EXISTS `sys_score` ( `ScrDate` DATETIME DEFAULT CURRENT_TIMESTAMP, `ScrGame` TEXT, `ScrMark` INTEGER);";
		db.execSQL(CreateTable);
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Dropping only sys_game empties that table, so the probe in onCreate throws and the list
		// is reseeded; sys_user keeps its row and is not reseeded.
		db.execSQL("DROP TABLE IF EXISTS `sys_game`");
		// Rebuilds whatever tables are missing under the new version.
		onCreate(db);
	}
}
