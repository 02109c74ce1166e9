/*
 * Shows one menu item passed in as JSON, lets the user pick add-ons from expandable modifier
 * groups and a quantity, and returns the configured product as JSON in the activity result.
 * onCreate parses the item and builds one expanding group for each modifier group that has items.
 * Each checkbox click updates that group's selection list, the per-unit price in totalProductPrice
 * and the nutrition text views, each by a delta. The plus and minus buttons change only the count
 * in countTV, and ViewTotalPrice multiplies the unit price by it. AddToCartList checks each
 * group's minimum, fills productObject, whose modifiers list is modifiersList itself, and finishes
 * with RESULT_OK.
 */
package com.draranor.majdapp.Ordering;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.request.RequestOptions;
import com.diegodobelo.expandingview.ExpandingItem;
import com.diegodobelo.expandingview.ExpandingList;
import com.google.gson.Gson;
import com.draranor.majdapp.Model.MenuObject;
import com.draranor.majdapp.Ordering.Objects.MenuItemObject;
import com.draranor.majdapp.Ordering.Objects.OrderObject;
import com.draranor.majdapp.R;
import com.draranor.majdapp.Utils.GlideApp;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ShowMenuItemDetails extends AppCompatActivity {
    private static final float PERCENTAGE_TO_SHOW_TITLE_AT_TOOLBAR = 0.9f;
    private static final float PERCENTAGE_TO_HIDE_TITLE_DETAILS = 0.3f;
    private static final int ALPHA_ANIMATIONS_DURATION = 200;
    CardView addtoCartCard;
    LinearLayout addToCardLayout;
    ImageView plus_one_iv, minus_one_iv, productImg;
    TextView countTV, totalProductPriceTV, ItemName, ItemDesc, CatName, ItemCals, ItemFats, ItemProts, ItemCalsMini;
    TextView currencyLabel, pointsLabel, ItemPoints;
    CardView loadingPlaceholderCardView;
    RelativeLayout loadingPlaceholder;
    TextView ItemPrice;
    boolean viewMenuOnly;
    /**
     * Per-unit price: the base price plus partial add-ons, or a non-partial add-on's price in
     * place of the base. Quantity is applied only when the total is displayed.
     */
    public double totalProductPrice = 0.0;
    public int totalCals = 0, totalProts = 0, totalFats = 0;
    EditText orderNoteET;
    public MenuItemObject product;
    public OrderObject.ProductsObject productObject = new OrderObject.ProductsObject();
    /**
     * Holds one ModifiersObject per group, in the order addItem was called.
     * productObject.modifiers points to this same list, so the selections made here are what gets
     * serialized.
     */
    public List<OrderObject.ModifiersObject> modifiersList = new ArrayList<>();
    public OrderObject.CategoryObject categoryObject = new OrderObject.CategoryObject();

    private ExpandingList mExpandingList;
    private boolean mIsTheTitleVisible = false;
    private boolean mIsTheTitleContainerVisible = true;
    /**
     * Each flag is cleared when the item's own value for that nutrient is blank. After that,
     * add-on clicks write "-" instead of adding up numbers.
     */
    boolean canCalculateCal = true, canCalculateFats = true, canCalculateProt = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_item_details_layout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.tool_bar_txt_color));

        addtoCartCard = findViewById(R.id.addtoCartCard);
        plus_one_iv = findViewById(R.id.plus_one_iv);
        minus_one_iv = findViewById(R.id.minus_one_iv);
        countTV = findViewById(R.id.countTV);
        totalProductPriceTV = findViewById(R.id.totalProductPriceTV);
        addToCardLayout = findViewById(R.id.addToCardLayout);
        loadingPlaceholderCardView = findViewById(R.id.loadingPlaceholderCardView);
        loadingPlaceholder = findViewById(R.id.loadingPlaceholder);
        mExpandingList = findViewById(R.id.expanding_list_main);

        CatName = findViewById(R.id.itemCatTV);
        ItemName = findViewById(R.id.itemNameTV);
        ItemDesc = findViewById(R.id.itemDescTV);
        ItemCals = findViewById(R.id.itemCalsTV);
        ItemCalsMini = findViewById(R.id.itemCalsTVmini);
        ItemFats = findViewById(R.id.itemFatsTV);
        ItemProts = findViewById(R.id.itemProtTV);

        ItemPoints = findViewById(R.id.itemPointsTv);
        pointsLabel = findViewById(R.id.pointsLabel);

        ItemPrice = findViewById(R.id.itemPriceTv);
        currencyLabel = findViewById(R.id.currencyLabel);
        orderNoteET = findViewById(R.id.orderNoteET);
        productImg = findViewById(R.id.productImg);

        // Any exception here (missing extras field, non-numeric price or nutrition string) is
        // printed and setup stops at that point. The activity stays open with whatever was filled
        // in so far.
        try {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                getApplicationContext().getSharedPreferences(
                        "prefs_235", MODE_PRIVATE);
                loadingPlaceholderCardView.setVisibility(View.GONE);
                // mObject carries the item as JSON. Gson turns it into product below, and every
                // later step reads from product.
                String mObject = extras.getString("mObject");

                String imgLink = extras.getString("imageLink");
                // An absent key reads as false. True hides the add-to-cart card, which leaves a
                // read-only view.
                viewMenuOnly = extras.getBoolean("viewMenuOnly");
                if (viewMenuOnly)
                    addtoCartCard.setVisibility(View.GONE);

                product = new Gson().fromJson(mObject, MenuItemObject.class);

                setTitle(product.ItemName);
                productObject.ProductID = product.ProductID;
                // Shares the list reference, so groups that addItem appends later appear in
                // productObject without copying.
                productObject.modifiers = modifiersList;
                // Starts the per-unit price at the base price. A non-numeric ItemPrice throws and
                // stops setup here.
                totalProductPrice = Double.parseDouble(product.ItemPrice);
                ViewTotalPrice(totalProductPrice);

//CALORIES CHEACK
                if (product.ItemCalories.trim().length() > 0) {
                    totalCals = Integer.parseInt(product.ItemCalories);
                    ViewItemCalories(totalCals);
                } else {
                    canCalculateCal = false;
                    ItemCalsMini.setVisibility(View.GONE);
                    ItemCals.setText("-");
                }

//                FATS CHEACK
                if (product.ItemFats.trim().length() > 0) {
                    totalFats = Integer.parseInt(product.ItemFats);
                    ViewItemCalories(totalFats);
                } else {
                    canCalculateFats = false;
                    ItemFats.setText("-");
                }
//                PROT CHEACK
                if (product.ItemProts.trim().length() > 0) {
                    totalProts = Integer.parseInt(product.ItemProts);
                    ViewItemCalories(totalProts);
                } else {
                    canCalculateProt = false;
                    ItemProts.setText("-");
                }

                CatName.setText(product.CatName);
                ItemName.setText(product.ItemName);
                ItemDesc.setText(product.ItemDetails);
                // These setText calls replace what the calls above wrote, so each nutrient view
                // starts at the item's own raw value, and later add-on deltas are added to it.
                ItemCalsMini.setText(product.ItemCalories + " " + getText(R.string.KCal));
                ItemCals.setText(product.ItemCalories);
                ItemFats.setText(product.ItemFats);
                ItemProts.setText(product.ItemProts);

                ItemPoints.setText(String.valueOf(product.ItemPointsVal));
                ItemPrice.setText(product.ItemPrice + " " + getText(R.string.SAR).toString());

                // An image path ending in "/" has no file name, so the passed-in link is used instead
                String itemImagStr = product.ItemImage;
                // An empty ItemImage has no file name either.
                if (itemImagStr.isEmpty() || ("" + itemImagStr.charAt(itemImagStr.length() - 1)).equals("/")) {
                    itemImagStr = imgLink;
                }
                Log.e("imgLink", itemImagStr + "-");
                RequestOptions options = new RequestOptions()
                        .placeholder(R.drawable.ic_loading)
                        .error(R.drawable.ic_loading);
                GlideApp
                        .with(this)
                        .load(itemImagStr)
                        .apply(options)
                        .centerInside()
                        .into((ImageView) findViewById(R.id.productImg));

                GlideApp
                        .with(this)
                        .load(itemImagStr)
                        .apply(options)
                        .centerInside()
                        .into((ImageView) findViewById(R.id.productImg));

                // Groups with an empty item list get no expanding item and no entry in
                // modifiersList, so their minimum is never checked.
                for (MenuObject.ProductModifiersObject productModifiersObject : product.MenuItemModifiersList) {
                    if (productModifiersObject.modifiersItemsList.size() > 0) {
                        addItem(product.ProductID, productModifiersObject, productModifiersObject.modifiersItemsList, R.color.BrandColor, R.color.BrandColor);

                    }

                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fades v in when visibility is VISIBLE, and out otherwise. Fill-after keeps the end alpha,
     * but the view's visibility property is not changed.
     */
    public static void startAlphaAnimation(View v, long duration, int visibility) {
        AlphaAnimation alphaAnimation = (visibility == View.VISIBLE)
                ? new AlphaAnimation(0f, 1f)
                : new AlphaAnimation(1f, 0f);

        alphaAnimation.setDuration(duration);
        alphaAnimation.setFillAfter(true);
        v.startAnimation(alphaAnimation);
    }


    /**
     * Creates one expanding group for a modifier and registers a matching ModifiersObject in
     * modifiersList before any UI work, so the group is recorded even if createNewItem returns
     * null.
     */
    private void addItem(String productID, MenuObject.ProductModifiersObject ModifierObject, List<MenuObject.ModifiersItemsObject> addOnsList, int iconColor, int iconId) {
        final ExpandingItem item = mExpandingList.createNewItem(R.layout.expanding_layout);
        OrderObject.ModifiersObject modifiersObject = new OrderObject.ModifiersObject();
        modifiersObject.modifierID = ModifierObject.ModifierID;
        modifiersObject.name = ModifierObject.Name;
        modifiersObject.enName = ModifierObject.enName;
        // The stored limits turn "-1" into 0. AddToCartList compares the selection count with this
        // min, so a group whose MinimumAllowed is -1 never blocks checkout, while a min of "2"
        // needs two items checked.
        modifiersObject.max = Integer.parseInt(ModifierObject.MaximumAllowed.equalsIgnoreCase("-1") ? "0" : ModifierObject.MaximumAllowed);
        modifiersObject.min = Integer.parseInt(ModifierObject.MinimumAllowed.equalsIgnoreCase("-1") ? "0" : ModifierObject.MinimumAllowed);
        modifiersObject.modifierItems = new ArrayList<>();
        modifiersList.add(modifiersObject);

        if (item != null) {
            item.setIndicatorColorRes(iconColor);
            item.setIndicatorIconRes(iconId);
            ((TextView) item.findViewById(R.id.addOnsTitle)).setText(ModifierObject.ModifierID.equalsIgnoreCase("1000000") ? getText(R.string.optionsLabel) : ModifierObject.Name);
            // Modifier "1000000" is the generic options group: pick exactly one, no limit label
            int maxSize = ModifierObject.ModifierID.equalsIgnoreCase("1000000") ? 1 : Integer.parseInt(ModifierObject.MaximumAllowed);
            // Unlike the stored min and max, these display and click limits keep -1 as it is, and
            // the label code and the size check treat it specially.
            int minSize = ModifierObject.ModifierID.equalsIgnoreCase("1000000") ? 0 : Integer.parseInt(ModifierObject.MinimumAllowed);

            int ModifierIDVal = ModifierObject.ModifierID.equalsIgnoreCase("1000000") ? 1000000 : 0;

            // Sub-item i is bound to addOnsList.get(i). Every sub-item of this group receives the
            // same modifierItems list, so the max check counts selections across the whole group.
            item.createSubItems(addOnsList.size());
            for (int i = 0; i < item.getSubItemsCount(); i++) {
                configureSubItem(item, item.getSubItemView(i), productID, ModifierObject, addOnsList.get(i), modifiersObject.modifierItems, maxSize, minSize, ModifierIDVal);
            }

        }
    }

    /**
     * selectedAddOns is this group's modifierItems list inside modifiersList. Adding or removing
     * here changes what AddToCartList checks and what gets sent back.
     */
    private void configureSubItem(final ExpandingItem item, View view, String prodID, MenuObject.ProductModifiersObject modifiersObject, MenuObject.ModifiersItemsObject addOn, List<OrderObject.ItemsObject> selectedAddOns, int maxSize, final int minSize, int ModifierIDVal) {
        ((TextView) view.findViewById(R.id.addOnsCheckBox)).setText(addOn.Name);
        // Both flags must be integer strings. Any other value throws up to onCreate's catch, which
        // stops the remaining groups from being built.
        int isPartialPrice = Integer.parseInt(addOn.isPartialPrice);
        int isFreeItem = Integer.parseInt(addOn.isFreeItem);

        // isPartialPrice 1 is shown with "+" because checking it adds to the total. With 0 the
        // add-on price replaces the base price. Example: base 20, partial add-on 5 gives 25; a
        // non-partial add-on at 18 then makes the total 23.
        String price = (isPartialPrice == 0) ? addOn.Price + " " + getText(R.string.SAR) : "+ " + addOn.Price + " " + getText(R.string.SAR);
        // isFreeItem only replaces the label. The total still uses Price when it is above zero.
        price = (isFreeItem == 1) ? getText(R.string.freeLabel).toString() : price;
        ((TextView) view.findViewById(R.id.addOnsCost)).setText(price);

        // The limit label sits in the group header, so every sub-item rewrites the same view with
        // the same text.
        final TextView addsLeftTextView = (TextView) item.findViewById(R.id.addOnsLimit);
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.addOnsCheckBox);

        // Example: max 3 and min 1 give the addupto text and 3, then the minimum text with 1 in
        // parentheses. Both at -1 hide the label. Max 2 with min 0 gives only the addupto text and
        // 2.
        if (minSize > 0) {
            addsLeftTextView.setText(getText(R.string.addupto) + " " + maxSize + " (" + getText(R.string.mininum) + " " + minSize + ")");
        } else if (minSize == -1 && maxSize == -1) {
            addsLeftTextView.setVisibility(View.GONE);
        } else {
            addsLeftTextView.setText(getText(R.string.addupto) + " " + maxSize);
        }

        if (ModifierIDVal == 1000000)
            addsLeftTextView.setVisibility(View.GONE);

        // Each click either accepts the check and applies the add-on's price and nutrition deltas,
        // or, on uncheck, removes the entry with the matching ItemID and applies the opposite
        // deltas.
        checkBox.setOnClickListener(v -> {
            final Animation myAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
            int index = 0;
            if (((CheckBox) v).isChecked()) {
                // Reaching maxSize undoes the check and shakes the limit label. A maxSize of -1
                // never equals the list size, so such a group has no upper limit.
                if (selectedAddOns.size() == maxSize) {
                    checkBox.setChecked(false);
                    addsLeftTextView.startAnimation(myAnim);
                } else {
                    OrderObject.ItemsObject itemsObject = new OrderObject.ItemsObject();
                    itemsObject.Name = addOn.Name;
                    itemsObject.enName = addOn.enName;
                    itemsObject.ItemID = addOn.ItemID;
                    // Each selected add-on is recorded with quantity "1". The product count is
                    // kept separately, in AddProduct.
                    itemsObject.Quantity = "1";
                    itemsObject.Price = addOn.Price;
                    selectedAddOns.add(itemsObject);

                    //CALCULATING PRICE
                    if (Double.parseDouble(addOn.Price) > 0) {
                        if (isPartialPrice == 1) {
                            totalProductPrice = totalProductPrice + Double.parseDouble(addOn.Price);
                            ViewTotalPrice(totalProductPrice);
                        } else {
                            totalProductPrice = totalProductPrice - Double.parseDouble(product.ItemPrice) + Double.parseDouble(addOn.Price);
                            ViewTotalPrice(totalProductPrice);
                        }
                    }
                    //CALCULATING CALORIES
                    if (addOn.Calories.trim().length() > 0) {
                        ViewItemCalories(Integer.parseInt(addOn.Calories));
                    }
                    //CALCULATING FATS
                    if (addOn.Fats.trim().length() > 0) {
                        ViewItemFats(Integer.parseInt(addOn.Fats));
                    }
                    //CALCULATING PROTS
                    if (addOn.Protein.trim().length() > 0) {
                        ViewItemProts(Integer.parseInt(addOn.Protein));
                    }
                }
            } else {
                // Matching is by ItemID, within this group's list only.
                for (; index < selectedAddOns.size(); index++) {
                    if (addOn.ItemID.equals(selectedAddOns.get(index).ItemID)) {
                        selectedAddOns.remove(index);
                        //CALCULATING PRICE
                        if (Double.parseDouble(addOn.Price) > 0) {
                            if (isPartialPrice == 1) {
                                totalProductPrice = totalProductPrice - Double.parseDouble(addOn.Price);
                                ViewTotalPrice(totalProductPrice);
                            } else {
                                // Removing a non-partial add-on puts the base price back in
                                // place of its price; partial add-ons stay in the total.
                                totalProductPrice = totalProductPrice - Double.parseDouble(addOn.Price) + Double.parseDouble(product.ItemPrice);
                                ViewTotalPrice(totalProductPrice);
                            }
                        }
                        //CALCULATING CALORIES
                        if (addOn.Calories.trim().length() > 0) {
                            // Negative deltas subtract from the shown value, which undoes the
                            // check branch.
                            ViewItemCalories(-Integer.parseInt(addOn.Calories));
                        }
                        //CALCULATING FATS
                        if (addOn.Fats.trim().length() > 0) {
                            ViewItemFats(-Integer.parseInt(addOn.Fats));
                        }
                        //CALCULATING PROTS
                        if (addOn.Protein.trim().length() > 0) {
                            ViewItemProts(-Integer.parseInt(addOn.Protein));
                        }
                    }
                }
            }
        });

    }

    /**
     * Bound to a view click. It increments the count in countTV and redraws the total from the
     * unchanged per-unit price, so unit 23 at count 3 shows 69.0.
     */
    public void PlusOne(View view) {
        int value = Integer.parseInt(countTV.getText().toString());
        value++;
        countTV.setText(String.valueOf(value));
        // Resets the minus button tint, which MinusOne sets to grey when the count reads below 1.
        minus_one_iv.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.grey_active), PorterDuff.Mode.MULTIPLY);
        if (value != 0) {
            System.out.println(value + " x " + totalProductPrice);
            ViewTotalPrice(totalProductPrice);
        }
    }

    /**
     * Keeps the count at 1 or above. A count of 1 stays 1 without notice, and a value read below 1
     * is reset to 1 with a greyed button and a toast.
     */
    public void MinusOne(View view) {
        int value = Integer.parseInt(countTV.getText().toString());

        if (value > 1) {
            value--;
            countTV.setText(String.valueOf(value));
        } else if (value < 1) {
            countTV.setText("1");
            int color = ContextCompat.getColor(getApplicationContext(), R.color.grey);
            minus_one_iv.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            Toast.makeText(getApplicationContext(), getText(R.string.minimumAllowedOne).toString(), Toast.LENGTH_SHORT).show();
        }

        if (value != 0) {
            ViewTotalPrice(totalProductPrice);
        }
    }

    /**
     * Takes the per-unit price and shows it times the count when the count is at least 1. The
     * count text must be a readable int.
     */
    public void ViewTotalPrice(double unitPrice) {
        double productPrice = unitPrice;
        if (Integer.parseInt(countTV.getText().toString()) >= 1) {
            productPrice = unitPrice * Integer.parseInt(countTV.getText().toString());
        }
        // Rounds to two decimals with US symbols so the text parses back with a dot. Going through
        // double drops trailing zeros, so 69 shows as 69.0 and 22.499 shows as 22.5.
        double formattedNumber = Double.parseDouble(new DecimalFormat("##.##", DecimalFormatSymbols.getInstance(Locale.US)).format(productPrice));
        totalProductPriceTV.setText(String.valueOf(formattedNumber));
    }

    /**
     * Adds ItemCal to the number currently shown and writes the sum to both calorie views. With
     * the flag off it only hides the mini label again and shows "-". Example: shown 350 plus an
     * add-on of 120 gives 470, and -120 on uncheck gives 350.
     */
    public void ViewItemCalories(int ItemCal) {
        if (canCalculateCal) {
            int productCals = ItemCal;
            if (ItemCals.getText().toString().length() > 0) {
                productCals = productCals + Integer.parseInt(ItemCals.getText().toString());
            }
            ItemCals.setText(String.valueOf(productCals));
            ItemCalsMini.setText(String.valueOf(productCals) + " " + getText(R.string.KCal));
        } else {
            ItemCalsMini.setVisibility(View.GONE);
            ItemCals.setText("-");
        }
    }

    /**
     * Same delta scheme as ViewItemCalories, applied to the fats view, without a mini label.
     */
    public void ViewItemFats(int ItemFat) {
        if (canCalculateFats) {
            int productFats = ItemFat;
            if (ItemFats.getText().toString().length() > 0) {
                productFats = productFats + Integer.parseInt(ItemFats.getText().toString());
            }
            ItemFats.setText(String.valueOf(productFats));
        } else {
            ItemFats.setText("-");
        }
    }

    /**
     * Same delta scheme, applied to the protein view.
     */
    public void ViewItemProts(int ItemProt) {
        if (canCalculateProt) {
            int productProts = ItemProt;
            if (ItemProts.getText().toString().length() > 0) {
                productProts = productProts + Integer.parseInt(ItemProts.getText().toString());
            }
            ItemProts.setText(String.valueOf(productProts));
        } else {
            ItemProts.setText("-");
        }
    }

    /**
     * Bound to the add-to-cart view. It refuses with a toast if any recorded group has fewer
     * selections than its stored min. Otherwise it fills productObject and returns it to the
     * caller as JSON under "productObject".
     */
    public void AddToCartList(View view) {
        for (OrderObject.ModifiersObject modifiersObject : modifiersList) {
            if (modifiersObject.modifierItems.size() < modifiersObject.min) {
                Toast.makeText(getApplicationContext(), getText(R.string.IncompleteOrder).toString(), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        AddProduct();
        Gson gson = new Gson();
        String newProduct = gson.toJson(productObject);
        Intent returnIntent = new Intent();
        returnIntent.putExtra("productObject", newProduct);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Copies item fields and the current count into productObject. The selected modifiers are
     * already there through the shared modifiersList.
     */
    private void AddProduct() {
        productObject.ProductID = product.ProductID;
        productObject.imgString = product.ItemImage;
        productObject.desc = product.ItemDetails;
        productObject.Name = product.ItemName;
        productObject.enName = product.ItemenName;
        productObject.Quantity = countTV.getText().toString();
        productObject.Price = product.ItemPrice;
        productObject.NetPrice = String.valueOf(Double.parseDouble(product.ItemPrice) * Double.parseDouble(countTV.getText().toString()));
        // The value kept for NetPrice is the displayed total text, so it includes add-ons and
        // quantity.
        productObject.NetPrice = totalProductPriceTV.getText().toString();
        categoryObject.CategoryID = product.Category.CategoryID;
        categoryObject.ProgramID = product.Category.ProgramID;
        categoryObject.MerchantID = product.Category.MerchantID;
        productObject.category = categoryObject;
        // A blank note is sent as "-".
        if (orderNoteET.getText().toString().trim().length() > 0) {
            productObject.Note = orderNoteET.getText().toString();
        } else {
            productObject.Note = "-";
        }
    }

    public void CalculateNutritions() {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar up arrow takes the same path as the back key.
        onBackPressed();
        return true;
    }
}
