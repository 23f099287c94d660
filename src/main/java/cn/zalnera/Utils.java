/*
 * Offers a fixed version string and a comparison of dotted version strings that splits each on
 * dots and compares the parts as integers from left to right.
 */
package cn.zalnera;

public class Utils {
	public static String getVer() {
		return "1.0";
	}

	/**
	 * 判断参数 version2 是否比 version1 高
	 *  @param version1 原版本号（String类型）
	 * @param version2 比较版本号（String类型）
	 * @return version2 高于 version1 时返回 true
	 */
	public static boolean isHigherVersion(String version1, String version2) {
		if (null == version1 || null == version2) {
			return false;
		}

		//注意此处为正则匹配，不能用 "."；
		String[] versionArray1 = version1.split("\\.");
		String[] versionArray2 = version2.split("\\.");

		//取版本号的最大位数
		int maxLength = versionArray1.length > versionArray2.length ? versionArray1.length : versionArray2.length;

		//循环比较版本号的每一位的大小，如果版本号1的该位小于版本号2则返回true，大于则返回false，等于则进行下一位的比较；
		for(int i = 0; i < maxLength; i++){
			try {
				//某一版本号位数不足时，缺少的位按0比较
				if(!(i < versionArray1.length) || !(i < versionArray2.length)){
					// A missing part counts as 0: "1.2" against "1.2.1" reaches i = 2 with 0
					// against 1 and returns true, while "1.0" against "1" ends equal.
					int versionNum1 = i < versionArray1.length ? Integer.parseInt(versionArray1[i]) : 0;
					int versionNum2 = i < versionArray2.length ? Integer.parseInt(versionArray2[i]) : 0;
					if(versionNum1 < versionNum2){
						return true;
					} else if(versionNum1 > versionNum2){
						return false;
					} else {
						continue;
					}
				}

				int versionNum1 = Integer.parseInt(versionArray1[i]);
				int versionNum2 = Integer.parseInt(versionArray2[i]);

				if(versionNum1 < versionNum2){
					return true;
				} else if(versionNum1 > versionNum2){
					return false;
				}
			} catch (Exception e){
				e.printStackTrace();
				// A part that is not an integer, such as the empty part in "1..2", makes parseInt
				// throw, and the method then answers false.
				return false;
			}
		}

		// Equal versions reach here and give false.
		return false;
	}
}
