/*
 * Holds one item record, keeping every attribute as a String except for a list of Images_Model,
 * and lets that record cross activity and process boundaries as a Parcelable. Callers fill it
 * through the set_ methods and read it through the get_ methods, which only assign and return
 * fields. writeToParcel writes every field in a fixed order, and CREATOR.createFromParcel reads
 * them back in that same order into a blank instance. The two sequences therefore form one layout,
 * and any change to one must be matched in the other.
 */
package com.gallero.kettlelend;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Quantities, prices, durations and flags are all stored as text with no parsing or checks. Any
 * String or null is accepted, and callers convert a value when they need a number.
 */
public class Items_Model implements Parcelable {
	/**
	 * Only the write and read sequences define the parcel layout. Where a field is declared in the
	 * class has no effect on it.
	 */
	String itemid;
	String userid;
	String name;
	String quantity;
	String brand;
	String description;
	String borrow;
	String buy;
	String rent;

	public String get_itemid() {
		return itemid;
	}

	public void set_itemid(String itemid) {
		this.itemid = itemid;
	}

	public String get_userid() {
		return userid;
	}

	public void set_userid(String userid) {
		this.userid = userid;
	}

	public String get_name() {
		return name;
	}

	public void set_name(String name) {
		this.name = name;
	}

	public String get_quantity() {
		return quantity;
	}

	public void set_quantity(String quantity) {
		this.quantity = quantity;
	}

	public String get_brand() {
		return brand;
	}

	public void set_brand(String brand) {
		this.brand = brand;
	}

	public String get_description() {
		return description;
	}

	public void set_description(String description) {
		this.description = description;
	}

	public String get_borrow() {
		return borrow;
	}

	public void set_borrow(String borrow) {
		this.borrow = borrow;
	}

	public String get_buy() {
		return buy;
	}

	public void set_buy(String buy) {
		this.buy = buy;
	}

	public String get_rent() {
		return rent;
	}

	public void set_rent(String rent) {
		this.rent = rent;
	}

	public String get_sell() {
		return sell;
	}

	public void set_sell(String sell) {
		this.sell = sell;
	}

	public String get_lend() {
		return lend;
	}

	public void set_lend(String lend) {
		this.lend = lend;
	}

	public String get_rentout() {
		return rentout;
	}

	public void set_rentout(String rentout) {
		this.rentout = rentout;
	}

	public String get_giveaway() {
		return giveaway;
	}

	public void set_giveaway(String giveaway) {
		this.giveaway = giveaway;
	}

	public String get_notavailable() {
		return notavailable;
	}

	public void set_notavailable(String notavailable) {
		this.notavailable = notavailable;
	}

	public String get_sale_price() {
		return sale_price;
	}

	public void set_sale_price(String sale_price) {
		this.sale_price = sale_price;
	}

	public String get_rental_price() {
		return rental_price;
	}

	public void set_rental_price(String rental_price) {
		this.rental_price = rental_price;
	}

	public String get_from_duration() {
		return from_duration;
	}

	public void set_from_duration(String from_duration) {
		this.from_duration = from_duration;
	}

	public String get_to_duration() {
		return to_duration;
	}

	public void set_to_duration(String to_duration) {
		this.to_duration = to_duration;
	}

	public String get_max_time() {
		return max_time;
	}

	public void set_max_time(String max_time) {
		this.max_time = max_time;
	}

	public String get_image_url() {
		return image_url;
	}

	public void set_image_url(String image_url) {
		this.image_url = image_url;
	}

	public String get_created_datetime() {
		return created_datetime;
	}

	public void set_created_datetime(String created_datetime) {
		this.created_datetime = created_datetime;
	}

	public String get_friend_username() {
		return friend_username;
	}

	public void set_friend_username(String friend_username) {
		this.friend_username = friend_username;
	}

	public String get_friend_displayname() {
		return friend_displayname;
	}

	public void set_friend_displayname(String friend_displayname) {
		this.friend_displayname = friend_displayname;
	}

	public String get_friend_profile_image() {
		return friend_profile_image;
	}

	public void set_friend_profile_image(String friend_profile_image) {
		this.friend_profile_image = friend_profile_image;
	}

	public String get_friend_phone() {
		return friend_phone;
	}

	public void set_friend_phone(String friend_phone) {
		this.friend_phone = friend_phone;
	}

	public String get_share_item_with() {
		return share_item_with;
	}

	public void set_share_item_with(String share_item_with) {
		this.share_item_with = share_item_with;
	}

	public String get_loops() {
		return loops;
	}

	public void set_loops(String loops) {
		this.loops = loops;
	}

	public String get_sold() {
		return sold;
	}

	public void set_sold(String sold) {
		this.sold = sold;
	}

	public String get_gave() {
		return gave;
	}

	public void set_gave(String gave) {
		this.gave = gave;
	}

	public String get_loopname() {
		return loopname;
	}

	public void set_loopname(String loopname) {
		this.loopname = loopname;
	}

	public String get_pending_request() {
		return pending_request;
	}

	public void set_pending_request(String pending_request) {
		this.pending_request = pending_request;
	}

	public String get_images() {
		return images;
	}

	public void set_images(String images) {
		this.images = images;
	}

	/**
	 * Returns the stored list reference itself, so a caller that adds or removes images also
	 * changes this item's list.
	 */
	public List<Images_Model> get_arraylistimages() {
		return arrayListImages;
	}

	/**
	 * Keeps the given list reference rather than a copy. Null is allowed and is carried through a
	 * parcel as null.
	 */
	public void set_arraylistimages(List<Images_Model> arrayListImages) {
		this.arrayListImages = arrayListImages;
	}

	public String get_type() {
		return type;
	}

	public void set_type(String type) {
		this.type = type;
	}

	/**
	 * These fields are declared after the accessors, but they are parcelled in this same order
	 * directly after rent, with the image list and then type last.
	 */
	String sell;
	String lend;
	String rentout;
	String giveaway;
	String notavailable;
	String sale_price;
	String rental_price;
	String from_duration;
	String to_duration;
	String max_time;
	String image_url;
	String created_datetime;
	String friend_username;
	String friend_displayname;
	String friend_profile_image;
	String friend_phone;
	String share_item_with;
	String loops;
	String sold;
	String gave;
	String loopname;
	String pending_request;
	String images;
	
	/**
	 * Parcelled as a typed list, so each element is written by Images_Model's own writeToParcel.
	 */
	List<Images_Model> arrayListImages;
	
	String type;

	/**
	 * Every field starts as null. CREATOR relies on this constructor and then assigns the fields
	 * directly, which works because they are package-private.
	 */
	public Items_Model() {
	}	

	@Override
	public int describeContents() {
		// Zero tells the parcel framework that the contents hold no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// writeString accepts null, so unset fields survive the round trip as null rather than as
		// empty strings.
		dest.writeString(itemid);
		dest.writeString(userid);
		dest.writeString(name);
		dest.writeString(quantity);
		dest.writeString(brand);
		dest.writeString(description);
		dest.writeString(borrow);
		dest.writeString(buy);
		dest.writeString(rent);
		dest.writeString(sell);
		dest.writeString(lend);
		dest.writeString(rentout);
		dest.writeString(giveaway);
		dest.writeString(notavailable);
		dest.writeString(sale_price);
		dest.writeString(rental_price);
		dest.writeString(from_duration);
		dest.writeString(to_duration);
		dest.writeString(max_time);
		dest.writeString(image_url);
		dest.writeString(created_datetime);
		dest.writeString(friend_username);
		dest.writeString(friend_displayname);
		dest.writeString(friend_profile_image);
		dest.writeString(friend_phone);
		dest.writeString(share_item_with);
		dest.writeString(loops);
		dest.writeString(sold);
		dest.writeString(gave);
		dest.writeString(loopname);
		dest.writeString(pending_request);
		dest.writeString(images);

		// Sits between images and type in the layout. A null list is written as a -1 length
		// marker.
		dest.writeTypedList(arrayListImages);

		dest.writeString(type);

	}

	/**
	 * Android looks up this field by its exact name, CREATOR, when unparcelling, for example from
	 * getParcelableExtra.
	 */
	public static final Parcelable.Creator<Items_Model> CREATOR = new Parcelable.Creator<Items_Model>() {

		@Override
		public Items_Model createFromParcel(Parcel source) {
			// Reads fields in exactly the order writeToParcel wrote them. If the reads of rent and
			// sell were swapped, each value would land in the other's field, and because both are
			// Strings no error would be raised.
			Items_Model x = new Items_Model();
			x.itemid = source.readString();
			x.userid = source.readString();
			x.name = source.readString();
			x.quantity = source.readString();
			x.brand = source.readString();
			x.description = source.readString();
			x.borrow = source.readString();
			x.buy = source.readString();
			x.rent = source.readString();
			x.sell = source.readString();
			x.lend = source.readString();
			x.rentout = source.readString();
			x.giveaway = source.readString();
			x.notavailable = source.readString();
			x.sale_price = source.readString();
			x.rental_price = source.readString();
			x.from_duration = source.readString();
			x.to_duration = source.readString();
			x.max_time = source.readString();
			x.image_url = source.readString();
			x.created_datetime = source.readString();
			x.friend_username = source.readString();
			x.friend_displayname = source.readString();
			x.friend_profile_image = source.readString();
			x.friend_phone = source.readString();
			x.share_item_with = source.readString();
			x.loops = source.readString();
			x.sold = source.readString();
			x.gave = source.readString();
			x.loopname = source.readString();
			x.pending_request = source.readString();
			x.images = source.readString();

			// Rebuilds each element with Images_Model.CREATOR, and yields null when the -1 marker
			// was written.
			x.arrayListImages = source.createTypedArrayList(Images_Model.CREATOR);

			// Read last because type was written after the image list.
			x.type = source.readString();

			return x;
		}

		@Override
		public Items_Model[] newArray(int size) {
			// Used when an array of items is unparcelled. It returns an array of nulls, which the
			// framework then fills.
			return new Items_Model[size];
		}
	};

	}
