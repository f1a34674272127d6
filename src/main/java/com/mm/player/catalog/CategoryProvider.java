/*
 * Builds the catalog's category groups and loads the remote genre and country filters. Three
 * static builders each return a CategoryGroup made from a hard-coded list of Category entries, a
 * title and a drawable. loadCategories fetches filter JSON over HTTP, parses it with Gson into
 * ResponseModels.FilterResponse, puts an "All" entry in front of each list and saves both lists in
 * AdPreferences. The builders need no setup and share no state, so they can be called in any
 * order.
 */
package com.mm.player.catalog;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.mm.player.R;
import com.mm.player.data.Category;
import com.mm.player.data.CategoryGroup;
import com.mm.player.data.Country;
import com.mm.player.net.HttpUtil;
import com.mm.player.utils.AdPreferences;
import com.mm.player.utils.PlayerUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CategoryProvider {
    /**
     * Returns a fresh group on each call, so a caller may change the list without affecting later
     * calls; it holds just two entries, both with id 0L like every hard-coded entry in this class.
     */
    public static CategoryGroup getTopMusicGroup() {
        List<Category> categories = new ArrayList<>();
        categories.add(new Category("Top Playlists", 0L));
        categories.add(new Category("Top Videos", 0L));

        CategoryGroup group = new CategoryGroup("TOP MUSICS", categories, R.drawable.ic_top_music);
        return group;
    }
    /**
     * Twenty entries, five sources with four years each, grouped by source and newest year first;
     * this order is kept as written because, unlike the artist group, the list is never sorted.
     */
    public static CategoryGroup getPopularMusicGroup() {
        List<Category> categories = new ArrayList<>();

        categories.add(new Category("Billboard 2014", 0L));
        categories.add(new Category("Billboard 2013", 0L));
        categories.add(new Category("Billboard 2012", 0L));
        categories.add(new Category("Billboard 2011", 0L));

        categories.add(new Category("C-pop Top 2014", 0L));
        categories.add(new Category("C-pop Top 2013", 0L));
        categories.add(new Category("C-pop Top 2012", 0L));
        categories.add(new Category("C-pop Top 2011", 0L));

        categories.add(new Category("iTunes Top 2014", 0L));
        categories.add(new Category("iTunes Top 2013", 0L));
        categories.add(new Category("iTunes Top 2012", 0L));
        categories.add(new Category("iTunes Top 2011", 0L));

        categories.add(new Category("K-pop Top 2014", 0L));
        categories.add(new Category("K-pop Top 2013", 0L));
        categories.add(new Category("K-pop Top 2012", 0L));
        categories.add(new Category("K-pop Top 2011", 0L));

        categories.add(new Category("MTV Top 2014", 0L));
        categories.add(new Category("MTV Top 2013", 0L));
        categories.add(new Category("MTV Top 2012", 0L));
        categories.add(new Category("MTV Top 2011", 0L));

        CategoryGroup group = new CategoryGroup("POPULAR MUSICS", categories, R.drawable.ic_popular_music);
        return group;
    }

    /**
     * The artists are added in no particular order; the sort below decides what callers see, so a
     * new name can go anywhere in this list.
     */
    public static CategoryGroup getPopularArtistGroup() {
        List<Category> list = new ArrayList<>();
        list.add(new Category("Boards of Canada", 0L));
        list.add(new Category("Christina Aguilera", 0L));
        list.add(new Category("Elvis Presley", 0L));
        list.add(new Category("Eminem", 0L));
        list.add(new Category("John Lennon", 0L));
        list.add(new Category("Katy Perry", 0L));
        list.add(new Category("Lil Wayne", 0L));
        list.add(new Category("Michael Jackson", 0L));
        list.add(new Category("Miley Cyrus", 0L));
        list.add(new Category("One Direction", 0L));
        list.add(new Category("Rihanna", 0L));
        list.add(new Category("Whitney Houston", 0L));
        list.add(new Category("Yolanda Adams", 0L));
        list.add(new Category("Justin Bieber", 0L));
        list.add(new Category("Drake", 0L));
        list.add(new Category("Bruno Mars", 0L));
        list.add(new Category("Taylor Swift", 0L));
        list.add(new Category("Garth Brooks", 0L));
        list.add(new Category("Marvin Sapp", 0L));
        list.add(new Category("Praise & Worship", 0L));
        list.add(new Category("Britney Spears", 0L));
        list.add(new Category("Linkin Park", 0L));
        list.add(new Category("The White Buffalo", 0L));
        list.add(new Category("R. Kelly", 0L));
        list.add(new Category("Kanye West", 0L));
        list.add(new Category("Bob Marley", 0L));
        list.add(new Category("Five Finger Death Punch", 0L));
        list.add(new Category("Blake Shelton", 0L));
        list.add(new Category("Chris Brown", 0L));
        list.add(new Category("Nicki Minaj", 0L));
        list.add(new Category("Hillsong", 0L));
        list.add(new Category("Jason Aldean", 0L));
        list.add(new Category("Celine Dion", 0L));
        list.add(new Category("Akon", 0L));
        list.add(new Category("Rebecca Malope", 0L));
        list.add(new Category("Ti\u00ebsto", 0L));
        list.add(new Category("Lucky Dube", 0L));
        list.add(new Category("Adler", 0L));
        list.add(new Category("Shabba Ranks", 0L));
        list.add(new Category("Tool", 0L));
        list.add(new Category("Usher", 0L));
        list.add(new Category("Skrillex", 0L));
        list.add(new Category("Lady Gaga", 0L));
        list.add(new Category("Adele", 0L));
        list.add(new Category("Beyonc\u00e9", 0L));
        list.add(new Category("Pitbull", 0L));
        list.add(new Category("Lorde", 0L));
        list.add(new Category("Pearl Jam", 0L));
        list.add(new Category("Carrie Underwood", 0L));
        list.add(new Category("P!nk", 0L));
        list.add(new Category("Alan Jackson", 0L));
        list.add(new Category("Pastor Benjamin Dube", 0L));
        list.add(new Category("James Blunt", 0L));
        list.add(new Category("Crystal Bowersox", 0L));
        list.add(new Category("Lauryn Hill", 0L));
        list.add(new Category("Rick Ross", 0L));
        list.add(new Category("Enrique Iglesias", 0L));
        list.add(new Category("The Beatles", 0L));
        list.add(new Category("50 Cent", 0L));
        list.add(new Category("Shakira", 0L));
        list.add(new Category("The Black Keys", 0L));
        list.add(new Category("Al Green", 0L));
        list.add(new Category("Maroon 5", 0L));
        list.add(new Category("Jay-Z", 0L));
        list.add(new Category("T.I.", 0L));
        list.add(new Category("Coldplay", 0L));
        list.add(new Category("Macklemore", 0L));
        list.add(new Category("AWOLNATION", 0L));
        list.add(new Category("J. Cole", 0L));
        list.add(new Category("Luke Bryan", 0L));
        list.add(new Category("Calvin Harris", 0L));
        list.add(new Category("Selena Gomez", 0L));
        list.add(new Category("Justin Timberlake", 0L));
        list.add(new Category("Will.i.am", 0L));
        list.add(new Category("Ke$ha", 0L));
        list.add(new Category("Fall Out Boy", 0L));
        list.add(new Category("Kelly Clarkson", 0L));
        list.add(new Category("Passenger", 0L));
        list.add(new Category("Alicia Keys", 0L));
        list.add(new Category("Mariah Carey", 0L));
        list.add(new Category("Avril Lavigne", 0L));
        list.add(new Category("Fatin Shidqia", 0L));
        list.add(new Category("Agnes Monica", 0L));
        list.add(new Category("Charice Pempengco", 0L));
        list.add(new Category("Sarah Geronimo", 0L));
        list.add(new Category("Anggun", 0L));
        list.add(new Category("Nike Ardilla", 0L));
        list.add(new Category("Kim Tae-yeon", 0L));
        list.add(new Category("Regine Velasquez", 0L));
        list.add(new Category("Yui", 0L));
        list.add(new Category("Datuk Siti Nurhaliza", 0L));
        list.add(new Category("IU", 0L));
        list.add(new Category("Ziana Zain", 0L));
        list.add(new Category("Tata Young", 0L));
        list.add(new Category("Shreya Ghoshal", 0L));
        list.add(new Category("Gam", 0L));
        list.add(new Category("Boa", 0L));
        list.add(new Category("U2", 0L));
        list.add(new Category("Paul McCartney", 0L));
        list.add(new Category("Exo", 0L));
        list.add(new Category("SHINee", 0L));
        list.add(new Category("Big Bang", 0L));
        list.add(new Category("2NE1", 0L));
        list.add(new Category("Infinite", 0L));
        list.add(new Category("B.a.p", 0L));
        list.add(new Category("Super Junior", 0L));
        list.add(new Category("Beast", 0L));
        list.add(new Category("Girls' Generation", 0L));
        list.add(new Category("2PM", 0L));
        list.add(new Category("G-Dragon", 0L));
        list.add(new Category("CNBLUE", 0L));
        list.add(new Category("SMTOWN", 0L));
        list.add(new Category("Miss A", 0L));
        list.add(new Category("U-KISS", 0L));
        list.add(new Category("A Pink", 0L));
        list.add(new Category("Bae Suzy", 0L));
        list.add(new Category("T-ara", 0L));
        list.add(new Category("Atsuko Maeda", 0L));
        list.add(new Category("Utada Hikaru", 0L));
        list.add(new Category("Ayumi Hamasaki", 0L));
        list.add(new Category("Tsukiko Amano", 0L));
        list.add(new Category("Nana Mizuki", 0L));
        list.add(new Category("Minami Takahashi", 0L));
        list.add(new Category("Kashiwagi Yuki", 0L));
        list.add(new Category("Mika Nakashima", 0L));
        list.add(new Category("Ono Erena", 0L));

        // Sorts by name with compareToIgnoreCase, which compares character codes after case
        // folding, so digits come before letters: "2NE1" comes before "2PM" ('n' < 'p'), and both
        // come before "A Pink"; "Adele" comes before "AWOLNATION" because 'd' < 'w' once case is
        // ignored. Collections.sort is stable, so names that are equal apart from case keep their
        // insertion order, and a null name would throw.
        Collections.sort(list, new Comparator<Category>() {
            @Override
            public int compare(Category lhs, Category rhs) {
                return compareByName(lhs, rhs);
            }

            public int compareByName(Category lhs, Category rhs) {
                return lhs.getName().compareToIgnoreCase(rhs.getName());
            }
        });

        CategoryGroup group = new CategoryGroup("POPULAR ARTISTS", list, R.drawable.ic_popular_artists);
        return group;
    }

    /**
     * Returns true only when both lists were fetched, parsed and saved; every other outcome,
     * including any exception, returns false and saves nothing.
     */
    public static boolean loadCategories(Context context){
        AdPreferences preferences = new AdPreferences(context);
        try {
            // Decoding the link is inside the try, so a failure there also ends in false rather
            // than reaching the caller.
            String url = PlayerUtils.decodeBase64Link("");
            String json = HttpUtil.httpGet(url, null);
            // An empty or null body is skipped before Gson runs, which goes straight to the false
            // return.
            if (!TextUtils.isEmpty(json)) {
                ResponseModels.FilterResponse response = new Gson().fromJson(json, ResponseModels.FilterResponse.class);
                // Both lists must be present; a response with categories but no countries is
                // rejected as a whole, so the two saved lists are always written together.
                if (response != null && response.categories != null && response.countries != null) {
                    // Gson builds List fields as ArrayList, so inserting at index 0 works; a reply
                    // with 12 genres is saved as 13, with the -1L "All Genres" entry first, and
                    // the countries gain "All Countries" the same way.
                    response.categories.add(0, new Category("All Genres", -1L));
                    response.countries.add(0, new Country(-1L, "All Countries"));
                    // Saving happens only after both sentinel entries are in place, so the stored
                    // lists always begin with their "All" choice.
                    preferences.saveCategories(response.categories);
                    preferences.saveCountries(response.countries);
                    return true;
                }
            }

        } catch (Exception e) {
            // Network, decoding and JSON syntax errors all end here and are only printed.
            e.printStackTrace();
        }
        return false;
    }
}
