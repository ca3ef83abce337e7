/*
 * Maps a sender email address to a drawable resource id and turns that drawable into a bitmap for
 * display. Lookup tries an exact-address map first, then a list of case-insensitive regular
 * expressions, and falls back to UNKNOWN_RES_ID. getImage lowercases the address, decodes the
 * matched drawable and center-crops it to the requested size. It keeps the cropped result in
 * KnownContactAvatarsRepository, an LruCache keyed by resource id and limited to 1048576 bytes of
 * bitmap data. Both maps are filled once by init() from the private constructor of the single
 * eagerly created instance, and nothing in the class writes to them afterwards.
 */
package com.valvoza.ui.grouping;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.valvoza.ui.R;
import com.valvoza.ui.photomanager.BitmapUtil;
import com.valvoza.ui.photomanager.view.ImageCanvas;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * Only one instance exists, because the constructor is private and callers reach it through
 * getInstance().
 */
public class KnownContactAvatars {
	/**
	 * Returned by the lookups when neither the exact map nor any pattern matches; getImage checks
	 * for it before it decodes anything.
	 */
	public static final int UNKNOWN_RES_ID = -1;
	private static Logger LOG = Logger.getLogger(KnownContactAvatars.class);
	/**
	 * Built when the class is initialized, and its constructor runs init(), so both maps are fully
	 * populated before any caller can obtain the instance.
	 */
	private static final KnownContactAvatars sInstance = new KnownContactAvatars(); 
	/**
	 * Keys are the literal addresses passed to addExactAddress. getImage looks them up only after
	 * lowercasing, so an entry is found there only if its key is all lowercase.
	 */
	private HashMap<String, Integer> sKnownContactExactResourceIds = new HashMap<String, Integer>(100);
	/**
	 * Each compiled pattern maps to a drawable id; these are consulted only when the exact map has
	 * no entry for the address.
	 */
	private HashMap<Pattern, Integer> sKnownContactPatternResourceIds = new HashMap<Pattern, Integer>(20);

	/**
	 * Runs init() exactly once, since this constructor is called only for sInstance.
	 */
	private KnownContactAvatars() {
		init();
	}

	public static synchronized KnownContactAvatars getInstance() {
		return sInstance;
	}

	public int getResourceId(String contactAddress) {
		// containsKey is checked before get because get on a missing key returns null, and
		// unboxing that null to int would throw.
		boolean isExist = sKnownContactExactResourceIds.containsKey(contactAddress);
		if(isExist) {
			return sKnownContactExactResourceIds.get(contactAddress);
		}

		return getResourceIdByPattern(contactAddress);
		
	}
	
	/**
	 * Get certain contactAddress image
	 * 
	 * @param contactAddress
	 * @return return null if there is no known contact avatar for the given contactAddress
	 */
	public Bitmap getImage(String contactAddress, Resources resources, ImageCanvas.Dimensions dimensions) {
		// A null address returns null before lowercasing, and the same result is used for unknown
		// addresses.
		if(contactAddress == null) return null;
		// Lowercasing with a fixed Locale.ENGLISH keeps the result independent of the device
		// locale, so exact keys written in lowercase ASCII still match on devices whose default
		// locale has different case rules.
		String insenstiveContactAddress = contactAddress.toLowerCase(Locale.ENGLISH);
		
		int resId;
		
		if(sKnownContactExactResourceIds.containsKey(insenstiveContactAddress)) {
			resId = sKnownContactExactResourceIds.get(insenstiveContactAddress);
		} else {
			resId = getResourceIdByPattern(insenstiveContactAddress);
		}

		// Unknown senders return null without touching the resources or the cache.
		if (UNKNOWN_RES_ID == resId)
			return null;
		
		// The cache holds one bitmap per resource id, not per size. Several addresses that share a
		// drawable therefore share one cached bitmap.
		Bitmap knownAvatarBitmap = KnownContactAvatarsRepository.getInstance().getAvatar(resId);
		// A cached bitmap is reused only when dimensions is non-null and its width equals the
		// requested width; height is not compared. For example, if a 96x96 bitmap is cached and a
		// caller asks for 96x48, it gets the 96x96 bitmap back.
		if (knownAvatarBitmap == null || dimensions == null || knownAvatarBitmap.getWidth() != dimensions.width) {
			// Decodes the full drawable again on every cache miss, on every width mismatch and
			// whenever dimensions is null.
			knownAvatarBitmap = BitmapFactory.decodeResource(resources, resId);
			// Both sides must be positive. Zero or negative values count as missing, just like a
			// null dimensions object.
			boolean dimensionNotEmpty = dimensions != null && dimensions.width > 0 && dimensions.height > 0;
			if (dimensionNotEmpty) {
				// The result of BitmapUtil.centerCrop replaces the decoded bitmap, so the cropped
				// bitmap is what gets stored and returned.
				knownAvatarBitmap = BitmapUtil.centerCrop(knownAvatarBitmap, dimensions.width, dimensions.height);
			} else {
				// On this path the uncropped decoded bitmap is returned and nothing is stored.
				// Every later call with such dimensions decodes the drawable again.
				LOG.error("known avatar dimension error  - contact address:" + contactAddress);
				if (dimensions == null)
					LOG.error("known avatar dimension is null");
				else
					LogMF.warn(LOG, "Dimension has an error value - width: {0} highet:{1}", 
							dimensions.width, dimensions.height);
			}
			// Only cropped bitmaps are stored, so the width check above always compares against a
			// requested width. Storing replaces any earlier bitmap for this id; the one it replaces
			// is not recycled, so a bitmap returned earlier can still be drawn.
			if (dimensionNotEmpty) {
				KnownContactAvatarsRepository.getInstance().setAvatar(resId, knownAvatarBitmap);
			}
		}
			
		// The result is either the cached bitmap, a freshly cropped bitmap that is now cached, or
		// an uncropped decode when the dimensions were missing.
		return knownAvatarBitmap;
	}

	/**
	 * Scans the compiled patterns and returns the id of the first one that matches. HashMap
	 * iteration order is unspecified, so new patterns must not match the same address with
	 * different ids. The current patterns cannot overlap, because each demands a different literal
	 * prefix or domain.
	 */
	private int getResourceIdByPattern(String contactAddress) {
		//try to see if there is a pattern for it
		for(Map.Entry<Pattern, Integer> patternResourcePair: sKnownContactPatternResourceIds.entrySet()) {
			Pattern patternAddress = patternResourcePair.getKey();
			// find() is used, but every current pattern is anchored with ^ and $, so in practice
			// it behaves as a whole-address match.
			if(patternAddress.matcher(contactAddress).find()) {
				return patternResourcePair.getValue();
			}
		}
		
		// Reached when the pattern map is empty or no pattern matches.
		return UNKNOWN_RES_ID;
	}

	
	/**
	 * Patterns are compiled once at init with CASE_INSENSITIVE, so they match mixed-case input
	 * whether it comes from getResourceId or from the lowercased address in getImage.
	 */
	private void addPatternAddress(String pattern, int resourceID) {
		sKnownContactPatternResourceIds.put(Pattern.compile(pattern, Pattern.CASE_INSENSITIVE), resourceID);
	}
	
		

	/**
	 * A second call with the same address replaces the earlier id, so the later entry in init()
	 * wins.
	 */
	private void addExactAddress(String emailAddress, int resourceID) {
		sKnownContactExactResourceIds.put(emailAddress, resourceID);
	}


	/**
	 * Exact entries and patterns go into separate maps, and exact matches are always tried first.
	 * The order of the add calls matters only when the same exact address is added twice. Many
	 * addresses map to one drawable, which also means they share one cache slot in the repository.
	 */
	private void init() {
		
		// Exact keys are written in lowercase here because getImage lowercases the address before
		// looking it up.
		addExactAddress( "delivers@amazon.com",  R.drawable.amazon);
		addExactAddress("store-news@amazon.in",  R.drawable.amazon);
		addExactAddress("auto-confirm@amazon.in",  R.drawable.amazon);
		addExactAddress("account-update@amazon.com",  R.drawable.amazon);
		
		addExactAddress("mail-noreply@google.com",  R.drawable.google);
		addExactAddress("no-reply@accounts.google.com",  R.drawable.google);
		addExactAddress("noreply@googlegroups.com",  R.drawable.google);
		addExactAddress("analytics-noreply@google.com",  R.drawable.google_analytics);
		
		addExactAddress("no-reply@dropboxmail.com",  R.drawable.dropbox);
		addExactAddress("no-reply@dropbox.com",  R.drawable.dropbox);
		
		addExactAddress("no-reply@tumblr.com",  R.drawable.tumblr);
		
		addExactAddress("service@paypal.com",  R.drawable.paypal);
		addExactAddress("service@paypal.co.il",  R.drawable.paypal);
		
		addExactAddress("ebay@ebay.com",  R.drawable.ebay);
		addExactAddress("ebay@reply1.ebay.com",  R.drawable.ebay);
		addExactAddress("ebayservice@e-cndirect.com",  R.drawable.ebay);
		
		addExactAddress("invitations@linkedin.com",  R.drawable.linkedin);
		addExactAddress("messages-noreply@linkedin.com",  R.drawable.linkedin);
		addExactAddress("welcome@linkedin.com",  R.drawable.linkedin);
		addExactAddress("member@linkedin.com",  R.drawable.linkedin);
		addExactAddress("linkedin@e.linkedin.com",  R.drawable.linkedin);
		addExactAddress("connections@linkedin.com",  R.drawable.linkedin);
		addExactAddress("groups-noreply@linkedin.com",  R.drawable.linkedin);
		addExactAddress("invitations-noreply@linkedin.com",  R.drawable.linkedin);
		addExactAddress("news@linkedin.com",  R.drawable.linkedin);
		addExactAddress("groups@linkedincom",  R.drawable.linkedin);
		addExactAddress("hit-reply@linkedin.com",  R.drawable.linkedin);
		addExactAddress("notifications-noreply@linkedin.com",  R.drawable.linkedin);
		addExactAddress("jobs-listings@linkedin.com",  R.drawable.linkedin);
		
		addPatternAddress("^notification\\+.*@(pages\\.|)facebookmail\\.com$", R.drawable.facebook);
		addExactAddress( "asos@fashion.asos.com",  R.drawable.asos);

		addPatternAddress("^update\\+.*@facebookmail\\.com$", R.drawable.facebook);
		addExactAddress("noreply@youtube.com",  R.drawable.youtube);
		addExactAddress("confirm@twitter.com",  R.drawable.twitter);
		addExactAddress("notify@twitter.com",  R.drawable.twitter);
		addExactAddress("info@twitter.com",  R.drawable.twitter);
		addExactAddress("notify@r.groupon.com",  R.drawable.groupon);
		addExactAddress("noreply@r.groupon.com",  R.drawable.groupon);
		addExactAddress("orders@services.target.com",  R.drawable.target);
		addExactAddress("targetnews@emails.target.com",  R.drawable.target);
		addExactAddress("nytdirect@nytimes.com",  R.drawable.new_york_times);
		addExactAddress("reg@cnf.cnn.com",  R.drawable.cnn);
		addExactAddress("sears@value.sears.com",  R.drawable.sears);
		addExactAddress("rewards@rewards.shopyourwayrewards.com",  R.drawable.sears);
		addExactAddress("emails@mail.etsy.com",  R.drawable.etsy);
		addExactAddress("homedepot@homedepot.com",  R.drawable.home_depot);
		addExactAddress("homedepotcustomercare@email.homedepot.com",  R.drawable.home_depot);
		addExactAddress("mail@yahoo-email.com",  R.drawable.yahoo);
		addExactAddress("alibaba@service.alibaba.com",  R.drawable.alibaba);
		addExactAddress("newsletters@walmart.com",  R.drawable.walmart);
		
		addPatternAddress("^noreply-\\w+@plus\\.google\\.com$", R.drawable.google_plus);
		addExactAddress("confirm@pinterest.com",  R.drawable.pinterest);
		addExactAddress("pinbot@pinterest.com",  R.drawable.pinterest);
		addExactAddress("weekly@pinterest.com",  R.drawable.pinterest);
		addExactAddress("ohno@pinterest.com",  R.drawable.pinterest);
		addExactAddress("noreply@foursquare.com",  R.drawable.foursquare);
		addExactAddress("sales@dx.com",  R.drawable.dealextreme);
		addExactAddress("no-reply@dealextreme.com",  R.drawable.dealextreme);
		addExactAddress("huffposthill@huffingtonpost.com",  R.drawable.huffington_post);
		addExactAddress("dailybrief@huffingtonpost.com",  R.drawable.huffington_post);
		addExactAddress("membership@noreply.cbsnews.com",  R.drawable.cbs_news);
		addExactAddress("newsletters@cbsnews.online.com",  R.drawable.cbs_news);
		addExactAddress("noreply@booking.com",  R.drawable.booking);
		addExactAddress("email.campaign@sg.booking.com",  R.drawable.booking);
		addExactAddress("no-reply@mail.instagram.com",  R.drawable.instagram);
		addExactAddress("noreply@notifications.skype.com",  R.drawable.skype);
		addExactAddress("bestbuyinfo@emailinfo.bestbuy.com",  R.drawable.best_buy);
		addExactAddress("verizonwireless2@email.vzwshop.com",  R.drawable.verizon);
		addExactAddress("emailcampaign@verizonwireless.com",  R.drawable.verizon);
		addExactAddress("sprint@sprint.delivery.net",  R.drawable.sprint);
		addExactAddress("uscellular@e.uscellular.com",  R.drawable.uscellular);
		addExactAddress("noreply@e.uscellular.com",  R.drawable.uscellular);
		addExactAddress("newsletters@e.usatoday.com",  R.drawable.usatoday);
		addExactAddress("no-reply@hm.com",  R.drawable.hm);
		addExactAddress("dividendmiles@email-usairways.com",  R.drawable.usairways);
		addExactAddress("esaver@myusairways.com",  R.drawable.usairways);
		addExactAddress("deltaairlines@e.delta.com",  R.drawable.delta);
		addExactAddress("jetblueairways@email.jetblue.com",  R.drawable.jetblue);
		addExactAddress("american.airlines@aa.com",  R.drawable.american_airlines);
		addExactAddress("americanairlines@aadvantage.email.aa.com",  R.drawable.american_airlines);
		addExactAddress("weeklydealstogo@email.aa.com",  R.drawable.american_airlines);
		addExactAddress("crateandbarrel@news.crateandbarrel.com",  R.drawable.crate_and_barrel);
		addExactAddress("cabelasnews@cabelas.com",  R.drawable.cabelas);
		addExactAddress("email@email.cabelas.com",  R.drawable.cabelas);
		addExactAddress("ae@e.ae.com",  R.drawable.american_eagle_outfitters);
		addExactAddress("aerie@email.aerie.ae.com",  R.drawable.american_eagle_outfitters);
		addExactAddress("northerntool@northerntoolemail.com",  R.drawable.northern_tool);
		addExactAddress("lowes@e.lowes.com",  R.drawable.lowes);
		addExactAddress("eddiebaueremail@em.eddiebauer.com",  R.drawable.eddie_bauer);
		addExactAddress("nordstrom@em.nordstrom.com",  R.drawable.nordstrom);
		addExactAddress("service@wayfair.com",  R.drawable.wayfair);
		addExactAddress("editor@members.wayfair.com",  R.drawable.wayfair);
		addExactAddress("bluenile@web.bluenile.com",  R.drawable.blue_nile);
		addExactAddress("neimanmarcus@neimanmarcusemail.com",  R.drawable.neiman_marcus);
		addExactAddress("customerservice@coldwatercreek.com",  R.drawable.coldwater_creek);
		addExactAddress("shop@coldwatercreek.com",  R.drawable.coldwater_creek);
		addExactAddress("email@newsletter.rakuten.com",  R.drawable.rakuten);
		addExactAddress("rakuten@newsletter.rakuten.com",  R.drawable.rakuten);
		addExactAddress("support@customersupport.rakuten.com",  R.drawable.rakuten);
		addExactAddress("aeropostale@email.aeropostale.com",  R.drawable.aeropostale);
		addExactAddress("psfromaero@email.ps4u.com",  R.drawable.aeropostale);
		addExactAddress("gap@email.gap.com",  R.drawable.gap);
		addExactAddress("gapoutlet@email.gap.com",  R.drawable.gap);
		addExactAddress("oldnavy@email.oldnavy.com",  R.drawable.old_navy);
		addExactAddress("bananarepublic@email.bananarepublic.com",  R.drawable.banana_republic);
		addExactAddress("brfactorystore@email.bananarepublic.com",  R.drawable.banana_republic);
		addExactAddress("athleta@email.athleta.com",  R.drawable.athleta);
		addExactAddress("piperlime@email.piperlime.com",  R.drawable.piperlime);
		addExactAddress("newsletter@e2.llbean.com",  R.drawable.ll_bean);
		addExactAddress("llbean@e1.llbean.com",  R.drawable.ll_bean);
		addExactAddress("nike@official.nike.com",  R.drawable.nike);
		addExactAddress("nba@fans.nba.com",  R.drawable.nba);
		addExactAddress("nflshop.com@eml.nflshop.com",  R.drawable.nfl);
		addExactAddress("feedback@mail.mlblists.com",  R.drawable.mlb);
		addExactAddress("noreply@nhl.com",  R.drawable.nhl);
		addExactAddress("shop.nhl.com@em.shop.nhl.com",  R.drawable.nhl);
		addExactAddress("nhl@nhlnews.nhl.com",  R.drawable.nhl);
		addExactAddress("info@nhlnews.nhl.com",  R.drawable.nhl);
		addExactAddress("support@e.gilt.com",  R.drawable.gilt);
		addExactAddress("reminder@e.gilt.com",  R.drawable.gilt);
		addExactAddress("rei_gearmail@notices.rei.com",  R.drawable.rei);
		addExactAddress("harryanddavid@r.harryanddavid.com",  R.drawable.harry_and_david);
		addExactAddress("memberservices@disneystore.com",  R.drawable.disney_store);
		addExactAddress("disneystore@disneystore.rsys2.com",  R.drawable.disney_store);
		addExactAddress("news@mail.ralphlauren.com",  R.drawable.ralph_lauren);
		addExactAddress("ebags@response.ebags.com",  R.drawable.ebags);
		addExactAddress("anntaylor@mail.anntaylor.com",  R.drawable.ann_taylor);
		addExactAddress("shop@email.macys.com",  R.drawable.macys);
		addExactAddress("support@email.macys.com",  R.drawable.macys);
		addExactAddress("digest-noreply@quora.com",  R.drawable.quora);
		addExactAddress("noreply@quora.com",  R.drawable.quora);
		addExactAddress("account@seekingalpha.com",  R.drawable.seeking_alpha);
		addExactAddress("no_reply_aolaccountservice@aol.com",  R.drawable.aol);
		addExactAddress("buyers@news.cafepress.com",  R.drawable.cafepress);
		addExactAddress("ecom@online.att-mail.com",  R.drawable.att);
		addExactAddress("no-reply@msg.coastal.com",  R.drawable.coastal_contacts);
		addExactAddress("horchow@horchowemail.com",  R.drawable.horchow);
		addExactAddress("beachbody@email.beachbody.com",  R.drawable.beachbody);
		addExactAddress("newsletters@email.beachbody.com",  R.drawable.beachbody);
		addExactAddress("hotmobile@printernet.co.il",  R.drawable.hot_mobile);
		addExactAddress("letter@orangebill.co.il",  R.drawable.orange);
		addExactAddress("bill@orangebill.co.il",  R.drawable.orange);
		addExactAddress("direct@orange.co.il",  R.drawable.orange);
		addExactAddress("noreply@israel-electric.co.il",  R.drawable.electircal_company);
		addExactAddress("bezeq_mail@bezeq.co.il",  R.drawable.bezeq);
		addExactAddress("donotreply@bezeq.co.il",  R.drawable.bezeq);
		addExactAddress("support@baligam.co.il",  R.drawable.baligam);
		addExactAddress("daily@baligam.co.il",  R.drawable.baligam);
		addExactAddress("yesmail@yesmail.co.il",  R.drawable.yes);
		addExactAddress("williamssonoma@mail.williams-sonoma.com",  R.drawable.williams_sonoma);
		addExactAddress("williams-sonoma@mail.williams-sonoma.com",  R.drawable.williams_sonoma);
		addExactAddress("potterybarn@mail.potterybarn.com",  R.drawable.pottery_barn);
		addExactAddress("potterybarnkids@mail.potterybarnkids.com",  R.drawable.pottery_barn);
		addExactAddress("westelm@mail.westelm.com",  R.drawable.westalm);
		addExactAddress("news@mail.crutchfield.com",  R.drawable.crutchfield);
		addExactAddress("microsoft@email.microsoft.com",  R.drawable.microsoft);
		addExactAddress("noreply@blockbusternow.com",  R.drawable.blockbuster);
		addExactAddress("dellsubscriptions@subscription.dell.com",  R.drawable.dell);
		addExactAddress("dell@dellhome.usa.dell.com",  R.drawable.dell);
		addExactAddress("alienware@dellhome.usa.dell.com",  R.drawable.dell);
		addExactAddress("greenmountaincoffee@email.greenmountaincoffee.com",  R.drawable.green_mountain_coffee);
		addExactAddress("contactus@jcrew.com",  R.drawable.jcrew);
		addExactAddress("jcrew@email.jcrew.com",  R.drawable.jcrew);
		addExactAddress("costconews@online.costco.com",  R.drawable.costco);
		addExactAddress("kohls@email.kohls.com",  R.drawable.kohls);
		addExactAddress("gsnews@gamestop-email.com",  R.drawable.gamestop);
		addExactAddress("victoriassecret@s.victoriassecret.com",  R.drawable.victorias_secret);
		addExactAddress("victoriassecret@e.victoriassecret.com",  R.drawable.victorias_secret);
		addExactAddress("shop@e.fanatics.com",  R.drawable.fanatics);
		addExactAddress("noreply@zara.com",  R.drawable.zara);
		addExactAddress("noreply@mailing.zara.com",  R.drawable.zara);
		addExactAddress("marketing@updates.hayneedle.com",  R.drawable.hayneedle);
		addExactAddress("shazam@email.shazam.com",  R.drawable.shazam);
		addExactAddress("news@insideapple.apple.com",  R.drawable.apple);
		addExactAddress("news@e.mango.com",  R.drawable.mango);
		addExactAddress("news@o.mango.com",  R.drawable.mango);
		addExactAddress("walgreens@e.walgreens.com",  R.drawable.walgreens);
		addExactAddress("newsletters@cnet.online.com",  R.drawable.cnet);
		addExactAddress("angieslist@email.angieslist.com",  R.drawable.angies_list);
		addExactAddress("contact@bjjhq.com",  R.drawable.bjjhq);
		addExactAddress("alibaba@email.alibaba.com",  R.drawable.alibaba);
		addExactAddress("info@shirtpunch.com",  R.drawable.shirtpunch);
		addExactAddress("noreply@nerdblock.com",  R.drawable.nerdblock);
		addExactAddress("content@powerinbox.com",  R.drawable.powerinbox);
		addExactAddress("eeweekly@powerinbox.com",  R.drawable.powerinbox);
		addExactAddress("news@connect.asana.com",  R.drawable.asana);
		addExactAddress("no-reply@asana.com",  R.drawable.asana);
		addExactAddress("americanexpressserve@es.serve.com",  R.drawable.amex);
		addExactAddress("member@paypal.com",  R.drawable.paypal);
		addExactAddress("noreply@couchsurfing.org",  R.drawable.couchsurfing);
		addExactAddress("newsletter@m1.instructables.com",  R.drawable.instructables);
		addExactAddress("cbapplyonline@site.kariera.gr",  R.drawable.kariera);
		addExactAddress("mail@kariera.gr",  R.drawable.kariera);
		addExactAddress("noreply@r.grouponmail.gr",  R.drawable.groupon);
		addExactAddress("reply@reply.milkround.com",  R.drawable.milkround);
		addExactAddress("no-reply@utest.com",  R.drawable.utest);
		addExactAddress("platform.admin@utest.com",  R.drawable.utest);
		addExactAddress("no-reply@twitch.tv",  R.drawable.twitch);
		addExactAddress("skillpages@techgig.com",  R.drawable.techgig);
		addExactAddress("sender@airfasttickets.example",  R.drawable.airfasttickets);
		addExactAddress("bloomingdales@e.bloomingdales.com",  R.drawable.bloomingdales);
		addExactAddress("noreply@wizeo.me",  R.drawable.wizeo);
		addExactAddress("info@nomorerack.com",  R.drawable.nmr);
		addExactAddress("the_market_now@email.bloomberg.com",  R.drawable.bloomberg);
		addExactAddress("noreply@bloomberg.com",  R.drawable.bloomberg);
		addExactAddress("share_the_view@email.bloomberg.com",  R.drawable.bloomberg);
		addExactAddress("sale@sales.overstock.com",  R.drawable.overstock);
		addExactAddress("jobalerts@cybercoders.com",  R.drawable.cybercoders);
		addExactAddress("welcome@mobilespaces.com",  R.drawable.mobilespaces);
		addExactAddress("toysrus@email.toysrus.com",  R.drawable.toysrus);
		addExactAddress("dell@outlethome.usa.dell.com",  R.drawable.dell);
		addExactAddress("support@email.secretescapes.com",  R.drawable.secretescapes);
		// init() ends here; nothing adds entries after construction, so lookups never see a map
		// that is still being filled.
		addExactAddress("no-reply@kickstarter.com",  R.drawable.kickstarter);
	}
}
