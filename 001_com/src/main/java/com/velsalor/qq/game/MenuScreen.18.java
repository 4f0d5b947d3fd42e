package com.velsalor.qq.game;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Canvas;

/**
 * Canvas that keeps a static, per-language text table shared by every instance.
 */
final class MenuScreen extends Canvas implements unnamed.Listener,
		Runnable {

	int screenWidth = 176;
	int screenHeight = 208;
	
	
	static int[] spriteHp = new int[94];
	/**
	 * Indexed as [lang][id]: 5 language rows of 332 strings each, so lang must be 0 to 4 and id 0
	 * to 331.
	 */
	static String[][] textTable = new String[5][332];
	
	/**
	 * Set to 1 when loadTextTable throws; nothing in this method resets it to 0.
	 */
	static int errorCode = 0;

	
	/**
	 * Fills row lang with the fixed strings below; the text is the same whatever lang is. An
	 * out-of-range lang throws on the first row access and ends in the catch below.
	 */
	public void loadTextTable(int lang) {
		// Must have the same length as a textTable row (332); the copy loop below relies on that.
		String[] str = new String[332];

		ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
		int[] textDataTable = new int[332];
		int textDataOffset = 0;
		byte[] rawBytes = null;
		byte[] chunkBytes = null;
		int k = 0;

		try {
			for (int i = 0; i < textTable.length; i++)
				textTable[lang][i] = null;

			str[0] = "敌将　　　 、讨伐成功！";
			str[1] = "特殊道具 取得";
			str[2] = "从下次开始出现";
			str[3] = "杀了他";
			str[4] = "放走他";
			str[5] = "a";
			str[6] = "刘备大人、%曹军约百万人攻过%来了。";
			str[7] = "什 什么。";
			str[8] = "请您放心。%作战计划已经拟定%好了。";
			str[9] = "敌将　李典在博望%坡扎兵休息中。趁%这机会将他讨伐。";
			str[10] = "先行后退引诱敌人%至布阵之处、再使%用火把引燃火计。";
			str[11] = "竟敢前来偷袭、别%放过他。";
			str[12] = "这场战斗是我军大%大获全胜。";
			str[13] = "可是、%百万大军的威势不%是我们能抵挡的。";
			str[14] = "暂时退兵依附吴国%从长计议、以得再%起之势。";
			str[15] = "嗯...%就这么办吧。";
			str[16] = "只是平白让出城来%未免可惜。";
			str[17] = "再一次、使用火计%毁灭敌军吧。";
			str[18] = "无人驻守?%害怕了不成?";
			str[19] = "上呀、%全军前进！";
			str[20] = "孙权大人、曹操来%进犯贵国只是迟早%的事。";
			str[21] = "合我等之力并肩作%战吧。";
			str[22] = "为了与曹操一战、%最好还是与刘备缔%结同盟吧…。";
			str[23] = "嗯%你说的没错。";
			str[24] = "就这么办。%缔结同盟吧。";
			str[25] = "鲁肃！%整备战舰！%迎接全面抗争！";
			str[26] = "让在下来呼唤东南%风、使我军的火箭%乘风而上。";
			str[27] = "烧他个片甲不留。";
			str[28] = "别跑　曹操！";
			str[29] = "快逃！曹操大人、%这里就交给我了。";
			str[30] = "哼%别来碍事！";
			str[31] = "曹操从华容道逃走%快去追杀他。别让%他给逃了。";
			str[32] = "曹操！%你跑不掉了！";
			str[33] = "你、你是吕布。%你不是已经死了?";
			str[34] = "又见面了！%刘备的兄弟们！";
			// Entries 69 to 78 hold the full-width digits 0 to 9 in order, so digit d sits at 69 +
			// d; for example, 7 is at 76.
			str[35] = "我并不是来帮助曹%操的、只是我们之%间还有点帐要算。";
			str[36] = "看招！";
			str[37] = "感恩！%再会了%刘备兄弟！";
			str[38] = "呜...我的霸业%到此为止了...。";
			str[39] = "遗憾！%我也想再次活跃！%若我也能得如此猛%将相助该有多好。";
			str[40] = "没错！%真是活跃！%真令人羡慕。";
			str[41] = "你、你给我记住。%你无法打败我的。";
			str[42] = "\u5567%摔死了吗...。";
			str[43] = "希望如此...。";
			str[44] = "可恨！";
			str[45] = "那时候若能亲手杀%了他的话...。";
			str[46] = "......可恶！";
			str[47] = "事到如今、%后悔莫及。";
			str[48] = "再一次%重新挑战吧。";
			str[49] = "曹操该如何处置？";
			str[50] = "你辛苦了。";
			str[51] = "在你活跃的表现下%我们成功的取回了%荆州。";
			str[52] = "这些赏赐%你收下吧。";
			str[53] = "呜哇哇哇哇…";
			str[54] = "归国后的曹操无法%在与刘备的战斗取%胜、魏、吴、蜀三%国呈现鼎立之势…%形成了一种微妙的%和平局面。%然而、这种和平终%究无法长存…";
			str[55] = "刘备成功的复兴汉%室、重建汉王朝。%人民取回了得来不%易的和平生活、安%居乐业、后世对他%的功绩歌颂千古。";
			str[56] = "返国后曹操提高了%对于刘备的防备。%积极恢复国力后即%挥军攻下荆州。自%此展开他乱世奸雄%的鸿图霸业。";
			str[57] = "赤兔马牌";
			str[58] = "天帝之璧";
			str[59] = "黄帝之璧";
			str[60] = "博望坡之战";
			str[61] = "新野城";
			str[62] = "长坂坡之战";
			str[63] = "赤壁之战";
			str[64] = "华容道";
			str[65] = "a";
			str[66] = "乘坐赤免马时比起%普通马有较高的攻%击力、且击倒敌人%可获较高的分数。";
			str[67] = "取得后一定时间%呈无敌状态。";
			str[68] = "取得后一定时间%攻击力提升。";
			// Same text as 114 but a separate slot; each id is read by its position, so duplicates
			// must not be merged.
			str[69] = "０";
			// Full-width and trailing spaces are part of the text, so trimming would change the
			// string.
			str[70] = "１";
			str[71] = "２";
			str[72] = "３";
			str[73] = "４";
			str[74] = "５";
			str[75] = "６";
			str[76] = "７";
			str[77] = "８";
			str[78] = "９";
			str[79] = "简单";
			str[80] = "普通";
			str[81] = "困难";
			str[82] = "关羽";
			str[83] = "张飞";
			str[84] = "赵云";
			str[85] = "黄忠";
			str[86] = "魏延";
			str[87] = "字云长。%刘备的义弟、文武%兼备的武人。%速度较慢、%但攻击力强。%得意技：双脚踢击%　　　折腰技";
			str[88] = "字翼德。%刘备的义弟。%好酒好战。%攻击力强、%但范围较短。%得意技：倒头坐击%　　　　　飞天后仰摔";
			str[89] = "字子龙。%胆大且冷静沉着。%速度快、%攻击范围广、%但攻击力较低。%得意技：跳跃踢击%　　　快刀斩";
			str[90] = "字汉升。%万夫莫敌之勇的%老将。%使用弓的达人、%但接近战较弱。%得意技：弓射　　%　　　　回转抛摔";
			str[91] = "字文长。%斩杀不义的太守、%转而投身刘备军。%能力均衡、%易使出连续技。%得意技：乱刀刺　%　　　　跳跃抛摔";
			str[92] = "返回";
			str[93] = "主菜单";
			str[94] = "暂停";
			str[95] = "继续";
			str[96] = "a";
			str[97] = "a";
			str[98] = "终了";
			str[99] = "说明";
			str[100] = "＜人物操作:模式";
			str[101] = "＞";
			str[102] = "页";
			str[103] = "方向键　　　移动";
			str[104] = "7,9,确认键　 攻击";
			str[105] = "*,#　　　　  跳跃";
			str[106] = "0　　　　　  绝招";
			str[107] = "1,2　　　　　  上";
			str[108] = "7,8　　　　　  下";
			str[109] = "4　　　　　　 左";
			str[110] = "5　　　　　　 右";
			str[111] = "9,确认键　　攻击";
			str[112] = "#　　　　 　跳跃";
			str[113] = "0,6　　 　　 绝招";
			str[114] = "方向键　　　移动";
			str[115] = "确认键　　　攻击";
			str[116] = "1,3　　　　  跳跃";
			str[117] = "2　　　　　  绝招";
			str[118] = "＜游戏中的基本攻击＞";
			str[119] = "攻击键　　　普通攻击";
			str[120] = "攻击键连按　　连续技";
			str[121] = "跳跃键　　　　　　";
			str[122] = "跳跃键+左右键 　　";
			str[123] = "绝招键　　　　　　";
			str[124] = "距敌人一定距离处　　";
			str[125] = "右键连按或左键连按　　";
			str[126] = "＜特殊行动＞";
			str[127] = "在道具上按攻击键　　　";
			str[128] = "　　　　　　拾取道具";
			str[129] = "　(骑马时重迭即拾取)";
			str[130] = "(人物面向右方时)";
			str[131] = "／１０";
			str[132] = "＜抓住时的技：";
			str[133] = "攻击键　　　　　头锤";
			str[134] = "攻击键+左右键　 抛摔";
			str[135] = "跳跃键+上键　 折腰技";
			str[136] = "跳跃键　　　　折腰技";
			str[137] = "攻击键　　　　　　　　";
			str[138] = "攻击键+右键　　 抛摔";
			str[139] = "攻击键+左键 后仰翻摔";
			str[140] = "跳跃键+上键 　　　　";
			str[141] = "跳跃键　　　　　　　";
			str[142] = "攻击键　　　　　刀刺";
			str[143] = "攻击键+左右键　抛摔";
			str[144] = "未使用";
			str[145] = "跳跃键　　　跳跃踢击";
			str[146] = "攻击键　　　　短刀刺";
			str[147] = "攻击键+左右键 　抛摔";
			str[148] = "跳跃键　　　回转抛摔";
			str[149] = "跳跃键+左键　　 回转";
			str[150] = "未使用";
			str[151] = "攻击键　　　　　刀\u524c";
			str[152] = "攻击键+左右键 　抛摔";
			str[153] = "未使用";
			str[154] = "跳跃键　　　跳跃抛摔";
			str[155] = "＜必杀技：";
			str[156] = "上键连按　　　断铠击";
			str[157] = "上键连按　　　粉碎拳";
			str[158] = "上键连按　　　飞翔剑";
			str[159] = "上键连按　　　斩断弓";
			str[160] = "上键连按　　斩马踢击";
			str[161] = "a";
			str[162] = "这里是您选择要";
			str[163] = "进行游戏的角色";
			str[164] = "之操作说明";
			str[165] = "页３／５";
			str[166] = "＜连续技抛摔：";
			str[167] = "攻击键连按＋下键　　　";
			str[168] = "攻击键连按＋上键　　　";
			str[169] = "是";
			str[170] = "否";
			str[171] = "ＴＯＴＡＬ";
			str[172] = "X";
			str[173] = " ";
			str[174] = "关卡　";
			str[175] = "选择关卡";
			str[176] = "此关卡无法选择";
			str[177] = "左右键交替互按!!";
			str[178] = "??";
			str[179] = "选择角色";
			str[180] = "a";
			str[181] = "[";
			str[182] = "]";
			str[183] = "模式";
			str[184] = "最高分资料";
			str[185] = "GAME START";
			str[186] = "HI SCORE";
			str[187] = "设置";
			str[188] = "(C)Taro Sample";
			str[189] = "(C)SAMPLE WORKS     ";
			str[190] = "  (C)EXAMPLE GAMES 2011";
			str[191] = "李典";
			str[192] = "许禇";
			str[193] = "淳于导";
			str[194] = "张辽";
			str[195] = "吕布";
			str[196] = "曹操";
			str[197] = "启动中";
			str[198] = "展开中";
			str[199] = "读取中";
			str[200] = "暂停中";
			str[201] = "[操作说明]";
			str[202] = "设置";
			str[203] = "[难易度] ";
			str[204] = "接关限制";
			str[205] = "无";
			str[206] = "有";
			str[207] = "[连发]";
			str[208] = "[音效]";
			str[209] = "[振动]";
			str[210] = "开";
			str[211] = "关";
			str[212] = "回主菜单";
			str[213] = "结束游戏";
			str[214] = "返回主菜单?";
			str[215] = "回主菜单　";
			str[216] = "返回游戏";
			str[217] = "(C)EXAMPLE GAMES 2008";
			str[218] = "操作设定";
			str[219] = "　　　　正上跳跃攻击";
			str[220] = "　　　　斜向跳跃攻击";
			str[221] = "　　　　　　　　绝招";
			str[222] = "　　　　　　　　抓住";
			str[223] = "　　　　　　　　冲撞";
			str[224] = "移动键连按　　　　　　";
			str[225] = "　　　　　　挣脱敌人";
			str[226] = "　　　　　背部粉碎技";
			str[227] = "　　　　　　倒头坐击";
			str[228] = "　　　　　飞天后仰摔";
			str[229] = "　　连续技→前向抛摔";
			str[230] = "　　连续技→后向抛摔";
			str[231] = "攻击键　　　普通攻击";
			str[232] = "攻击键连按　　流星弓";
			str[233] = "攻击键连按　　流星剑";
			str[234] = "跳跃键　　　　大攻击";
			str[235] = "攻击键＋左键　后攻击";
			str[236] = "绝招键　　　　　绝招";
			str[237] = "＜马上技：";
			str[238] = "左键押住不放　　　";
			str[239] = "　　　　　马反转调头";
			str[240] = "下键＋跳跃键　　　　";
			str[241] = "　　　　　　　　下马";
			str[242] = "右连按　　　　　冲锋";
			str[243] = "左连按 反转+普通攻击";
			str[244] = "右连按+攻击键　　　　 ";
			str[245] = "　　　　冲锋前方重击";
			str[246] = "右连按+跳跃键　　　 ";
			str[247] = "　　　　　冲锋旋风斩";
			str[248] = "攻击键＋下键　　　　";
			str[249] = "　　　　　　　真空弓";
			str[250] = "攻击键＋上键　　　　";
			str[251] = "　　　　　赤焰真空弓";
			str[252] = "　　　　　　　真空剑";
			str[253] = "　　　　　赤焰真空剑";
			str[254] = "本应用程序";
			str[255] = "即将结束。";
			str[256] = "您确定吗？";
			str[257] = "错误　　　　";
			str[258] = "发生　　　　";
			str[259] = "应用程序结束";
			str[260] = "SOUND MODE";
			str[261] = "BGM";
			str[262] = "SE";
			str[263] = "语言模式";
			str[264] = "英语";
			// Same names as 57 to 59 but in reverse order; both ranges are kept because each is
			// read by id.
			str[265] = "意大利语";
			str[266] = "德语";
			str[267] = "法语";
			str[268] = "西班牙语";
			str[269] = "ＣＲＥＤＩＴ　";
			str[270] = "PRESS CENTER KEY";
			str[271] = "无法执行、%已装有正式版。";
			str[272] = "体验版";
			str[273] = "无法使用。";
			str[274] = "体验版%还有";
			str[275] = "次%可以使用";
			str[276] = "体验版%";
			str[277] = "次可使用";
			str[278] = "接下来%请下载%正式版";
			str[279] = "CREDIT ";
			str[280] = "马牌";
			str[281] = "珠宝";
			str[282] = "金币";
			str[283] = "书";
			str[284] = "肉包拼盘";
			str[285] = "肉包";
			str[286] = "烤鸡";
			str[287] = "烤肉";
			str[288] = "烤全猪";
			str[289] = "火把";
			str[290] = "财宝";
			str[291] = "金槌";
			str[292] = "菊一文字";
			str[293] = "小刀";
			str[294] = "青龙刀";
			str[295] = "圣剑";
			str[296] = "战斧";
			str[297] = "草薙";
			str[298] = "剑";
			str[299] = "黄帝之璧";
			str[300] = "天帝之璧";
			str[301] = "赤兔马牌";
			str[302] = "杨";
			str[303] = "张";
			str[304] = "马";
			str[305] = "李";
			str[306] = "于";
			str[307] = "晏";
			str[308] = "季";
			str[309] = "陈";
			str[310] = "锤";
			str[311] = "尚";
			str[312] = "拳";
			str[313] = "黄";
			str[314] = "徐";
			str[315] = "林";
			str[316] = "吕";
			str[317] = "赵熊";
			str[318] = "赵明";
			str[319] = "赵触";
			str[320] = "肥肥";
			str[321] = "宋";
			str[322] = "铁针";
			str[323] = "孟";
			str[324] = "焦";
			str[325] = "许";
			str[326] = "虎";
			str[327] = "忍";
			str[328] = "童";
			str[329] = "龙";
			str[330] = "体验版";
			str[331] = "到此结束装";

			// Copies all 332 ids, overwriting whatever row lang held before.
			for (int i = 0; i < 332; i++)
				textTable[lang][i] = str[i];
			
			String[] objTemp = (String[])null;
			// "a" marks an unused slot
			for (int i = 0; i < 332; i++) {
				// Every id from 0 to 331 is assigned above, so equals is never called on null. A
				// gap would throw NullPointerException mid-pass and leave the row only partly
				// cleaned. After this pass, ids 5, 65, 96, 97, 161 and 180 are null.
				if(textTable[lang][i].equals("a")){
					textTable[lang][i] = null;
				}
			}
			
			byte[] decodedBytes = (byte[])null;

		} catch (Exception e) {
			errorCode = 1;
		}
	}
	
	
	
	
}
