package ag.bot.aris;

import ag.bot.aris.tools.MyPref;
import ag.bot.aris.tools.T;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Customer table and lookup. The active row is found by matching column 0 against the app label,
 * so labels must be unique; only the first match is ever used.
 */
public class Cust {

	// label, name, password hash, app key, app name, optional tag
	private static String[][] LIST = {
			{"ArisT", "at" ,"ec99cbc7b87f39c796a31d075917b2adc2e1c500ec50a639b4536d965f29c244","",""},
			{"Aris", "ar" , "f98bb0185a48ae734fc3c7f6a7f5db03a1ef15dacbfeaeba7a88a08fa2db4ce1","",""},
			{"Aris Demo", "ard", "a2c3a05b37659f802f8343332c3e1acc7f7545d3cf46ac6bd7235be04cb9e1f6","",""},
			{"Telekom", "dt", "132e3f94131129a275034c461704fa2e50e1cd4d096c355d4b6b02e43d2c5f15","dt.dp","Android Pricing"},
			{"MobileZone", "mz", "e72b639ce59d696326ef1a08564c59b4f19e550f8ba510be472c2012d6e3c23b","",""},
			{"Freenet", "fn", "2d316f25333212082e9ea27d8dad3f3463e42eb0ec286467c0d1b18de9e33e95","",""},
			{"Movistar", "5482586214760448", "96db36f3755612c43cd00fdab3b2cd98b484349dd8402c6a547fd793dff553b5", "movi.dp", "Digital Pricing", "mov"},
			{"O₂", "o2", "2d98b4e0df44bd429c357aa9f674addd4fa6e75668fc6cfc85e8a8959ccef67d","o2.dp2","Digital Pricing App"},
			{"Magenta Pricing", "6343075044524032", "d97985986f38770de25e8b15778f4bb568bb9ae00f6c7ce8100215210a1994e9","magenta.dp","Android Pricing", "mag"},
			{"Samsung", "sm", "5d5ce09fe6db11b70f4d9bfdb2650a62a33eaccc76702f7acc7fd968a56735fe","",""},
			{"SamsungCH", "smch", "bfd1f9b7ad70ffa352f94910ebe5d604b7b8dccab0f0583bcc68c1b031f6be44","",""},
			{"SamsungDE", "smde", "407225a51443c8e741ecab4a7a3bbe57b1e3dcce6aba03605e07c4830e4408f3","",""},
			{"Samsung UK", "6253497264635904", "ca487b704c0cf3e5d0f387c02a708a890a35d68ee2207070f3938e6ada47b739","","","smuk"},
			{"Samsung SW", "4748171222712320", "12ccc2612617d1a88deeebb49798d86c8c5d6722545d04d31cc95dfb5d96c1d9","","","smsw"},
			{"Cheil-eur", "cheur", "74c498e79cb55533a163ee695c5fc91d1afe8a10b8677a6b2563b12fc2d37e03","",""},
			{"CheilNordics", "6748187646754816", "8cb25340adec1e34334905fdb9a831044257359a5d7909036f42de421f3a8d2d","","","chno"},
			{"SENO", "6004004623482880", "1e880bfa6c2fca069ec04f41d2af967e7318709931ba9216fcdd33de962423b2","","","seno"},
			{"SEUK", "5309015914446848", "3ba16830a6fffef3e58488b7c4ce584a20b85f4ed8698f15f3d1663d140f50ac","","","seuk"},
			{"Salt", "salt", "5ddeef3a376de38cf593963c1dad5ad4d896fc9e54b532098d844cf6f00a2aab","salt.dp","Digital Pricing"},
			{"Sunrise", "sr", "5c0da1f8cef4bef3dcc1b1620b3d6f7bf6f5067ee1227aa59a8e858fd170c200","sr.dp","Digital Pricing"},
			{"Swisscom", "sw", "a4ad1a691d2b0e81ad7b0d1f938698ac758ac0031c9643e30dba71e8520045b4","sw.dp","Digital Pricing"},
			{"Tre", "tre", "a7b7135ad3c455bf4e45e1b7a9dad6aaac5901e5014f8daa7805711bed6959b9","tre.dp","Digital Pricing"},
			{"Paycel", "paycel", "7a42116673fdff3a8b905aaabd3a2b524909a9926346697289679fa40ac945a9","paycel.si","Paycel Signage"},
			{"Rossmann", "ross", "a0075893f4d137f50611c5c7a9fd9722901f7e1488febda58ccdac4dde9283c1","ross.esl","Rossmann ESL"},
			{"Vodafone", "vf", "2af93d032bdba3ff4079af313656d3a7716048400363e045aba3bb9a4eb2d1f9","",""},
			{"VodafoneB", "vfb", "328c648147f003c8604ad8e1154d21133890e87b2029b4330d1410827c3e8fa8","",""},
			{"MotoMX", "motomx", "e813796ff1b9f3e38dcf19e1a0f72ede6655dcd5a975a27859b809ab74d2b553","",""},
			{"PriceShoes SI", "5257889575862272", "01a2f2b9949eeeba878f14e28dd2927501d42efba6df8a65496cb1238b22eac3","","","pshoes"},
			{"Aris ISP", "isp", "284aa3c913627d1c2decd744819f5e812bcbbf38b4b77d08b6cead14fcfc7560","",""},
			{"Aris AHD", "ahd", "63fedeb5ac1b6874f03358de55e82bbd1e6fdede538c5c5e8a8afd742fa48b50","",""},
			{"Aris KG", "kg", "bf10ad60a69d9ee42eb101dfa95c0bbb1de56587f49be4d93176efe14011d1f1","",""},
			{"Aris KW", "kw", "d4477880624ea162bef234da426e80c9afc50f06ad983c32cacc57f3d66d0dbe","",""},
	};

	/**
	 * Hash of "restricted:" plus the password, checked independently of which customer is active.
	 */
	private static final String PASSWORD_R_HASH = "7850aac56e2adc4e9b1350ec3bff74b633d94b07d21666f0e40adc57d33a3d34";

	public static String cust = "ar";
	/**
	 * Defaults to cust until init finds a row with a sixth field; an empty sixth field also falls
	 * back to cust.
	 */
	public static String custTag = cust;
	public static String custLabel = "Aris";
	public static boolean isAT = false;

	/**
	 * With a null label the defaults stay in place. With a label that matches no row, every
	 * custField call returns null, so cust becomes null and the switch statements on cust would
	 * throw.
	 */
	public static void init(CharSequence label, MyPref pref){
		if (label == null) return;
		custLabel = label.toString();
		cust = custField(1);
		String tag = custField(5);
		// Rows with five fields have no index 5, so custField returns null here and the tag falls
		// back to cust.
		custTag = tag==null || tag.isEmpty()?cust:tag;
		isAT = T.eq(cust, "at");
	}

	public static boolean isSW(){
		return T.eq(cust, "sw");
	}

	public static boolean checkPasswordRestricted(String password){
		// Same salting scheme as checkPassword, but with the fixed prefix "restricted" instead of
		// cust.
		return PASSWORD_R_HASH.equals(sha256("restricted" + ":" + password));
	}

	public static boolean checkPassword(String passwordOrig){
		// The stored hash is SHA-256 of "<cust>:<password>" in lowercase hex. If no row matches,
		// both sides can be compared as null, so the result depends on how T.eq treats two nulls.
		return T.eq(custField(2), sha256(cust + ":" + passwordOrig));
	}

	public static String getCustAppKey(){
		return custField(3);
	}

	public static String getCustAppName(){
		return custField(4);
	}

	public static boolean isAppKeyVisible(){
		switch (cust){
			case "ar":
			case "at":
				return true;
			default: return false;
		}
	}

	public static String formatAppName(String appName){
		// Strips a leading uppercase customer code plus a space, e.g. "DT Pricing" becomes
		// "Pricing" for cust "dt". Every occurrence is removed, not only a prefix.
		return appName.replace(cust.toUpperCase() + " ", "");
	}
	public static int getCustIcon(){
		switch (cust){
			case "at":
			case "ar":
				return R.drawable.logo_ar2;
			case "dt":
				return R.drawable.icon_dt;
			case "fn":
				return R.drawable.logo_fn;
			case "5482586214760448":
				return R.drawable.logo_movistar;
			case "sr":
				return R.drawable.logo_sr2;
			case "o2":
				return R.drawable.logo_o2;
			case "sm":
				return R.drawable.logo_sm;
			case "sw":
				return R.drawable.logo_sw;
			default: return R.drawable.logo_ar2;
		}
	}

	/**
	 * Linear scan by label; returns null when nothing matches.
	 */
	private static String[] custArray(){
		for (int i=0; i<LIST.length; i++){
			if (T.eq(LIST[i][0], custLabel)) return LIST[i];
		}
		return null;
	}

	private static String custField(int field){
		String[] a = custArray();
		// The length check lets rows omit trailing fields. A missing field reads as null rather
		// than throwing.
		if (a != null && field < a.length) return a[field];
		return null;
	}

	/**
	 * Returns 64 lowercase hex characters, two per byte, since "%02x" keeps leading zeros. It
	 * returns null only if SHA-256 or UTF-8 is unavailable, which standard Java always provides.
	 */
	private static String sha256(String text){
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] bytes = digest.digest(text.getBytes("UTF-8"));

			StringBuilder hexString = new StringBuilder(bytes.length * 2);
			for (byte byt : bytes) {
				hexString.append(String.format("%02x", byt));
			}
			return hexString.toString();
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException ignored){}
		return null;
	}
}
