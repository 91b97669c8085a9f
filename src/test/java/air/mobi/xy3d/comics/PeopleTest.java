/*
 * Drives the profile, fans and follows lists, user search and find-friends screens end to end
 * against the in-process test server. Each test first builds server state through PeopleSteps:
 * other users registered, media posted and follows made with their tokens. It then logs a new user
 * in through the UI, and only after that can PeopleSteps.me read her id. Screens are opened with
 * PeopleSteps.open, which waits for the started intent and pauses the opener, and closed with
 * back, which resumes the screen under. Assertions read view texts and adapter items, and server
 * state is checked directly through Social and Accounts.
 */
package air.mobi.xy3d.comics;

import static air.mobi.xy3d.comics.PeopleSteps.items;
import static air.mobi.xy3d.comics.PeopleSteps.text;
import static air.mobi.xy3d.comics.PeopleSteps.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import air.mobi.xy3d.comics.player.WePlayerMgr;
import air.mobi.xy3d.comics.server.Accounts;
import air.mobi.xy3d.comics.server.Social;

/** The people screens: profiles, fans and follows, user search, finding and inviting friends. */
@RunWith(AppRunner.class)
public class PeopleTest {

    @Test
    public void myProfileShowsCountsAndPagedMediaOpensThemAndListsFansFollowsAndSharesTheAvatar() throws Exception {
        // The test server is fetched first, before the steps below register users and post to it.
        AppHost.server();
        String bob = PeopleSteps.user("30001", "Bob");
        String carl = PeopleSteps.user("30002", "Carl");
        final ActivityController<MainActivity> main = PeopleSteps.userWithAvatar("Anna");
        int me = PeopleSteps.me();
        // Eight items, and only the last (i == 7) is private; on a fresh server they get ids 5001
        // to 5008 in order.
        for (int i = 0; i < 8; i++) {
            PeopleSteps.post(me, "anna " + i, i != 7, 0x3366CC);
        }
        // Bob follows her; she followed Carl (from her other phone)
        PeopleSteps.follows(bob, me);
        // Her own token, read after login, makes the follow as though from another phone: fans and
        // follows are then 1 each.
        PeopleSteps.follows(WePlayerMgr.getUserData().getToken(), PeopleSteps.idOf(carl));

        PeopleSteps.personalTab(main);
        final View pull = main.get().findViewById(R.id.personalRefreshGridView);
        final GridView grid = (GridView) pull.findViewById(R.id.gridview);
        // the counts (her private item too) and her number; the newest page of her media
        assertEquals(Arrays.asList("8", "1", "1", "ID: " + me), Arrays.asList(text(main.get(), R.id.personal_comic_num),
                text(main.get(), R.id.personal_fans_num), text(main.get(), R.id.personal_follow_num),
                text(main.get(), R.id.person_nienie_id)));
        // The first page holds the six newest, newest first. The first pull up adds 5002 and 5001
        // to make 8, a second pull up finds nothing more, and pulling down reloads only the first
        // page.
        assertEquals(Arrays.asList(5008, 5007, 5006, 5005, 5004, 5003), items(grid, 6));
        PeopleSteps.pullUp(pull, grid);
        assertEquals(Arrays.asList(5008, 5007, 5006, 5005, 5004, 5003, 5002, 5001), items(grid, 8));
        PeopleSteps.pullUp(pull, grid);
        assertTrue(PeopleSteps.toasted("No more items"));
        PeopleSteps.pullDown(pull, grid);
        assertEquals(Arrays.asList(5008, 5007, 5006, 5005, 5004, 5003), items(grid, 6));

        // a media opens the pager of her media at it; its author's name opens her profile screen
        PeopleSteps.tapItem(grid, 2);
        PeopleSteps.idle(500);
        // The detail dialog opened by the tap, read after the idle so it is showing.
        Dialog detail = PeopleSteps.dialog();
        ViewPager pager = (ViewPager) detail.findViewById(R.id.personal_detail_viewpager);
        assertEquals(Arrays.asList("Anna's comics"), AppHost.visibleTexts(detail.findViewById(R.id.personal_detail_titleTextView)));
        // The pager holds the six items the grid holds after the refresh; position 2 is 5006, the
        // item posted with i = 5, hence the caption "anna 5".
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());
        View page = PeopleSteps.page(pager);
        assertTrue(AppHost.visibleTexts(page).contains("anna 5"));
        page.findViewById(R.id.square_avatar_name).performClick();
        // Opened from main, since the detail dialog belongs to the main screen.
        final ActivityController<PersonalActivity> profile = PeopleSteps.open(main, PersonalActivity.class);
        final GridView profileGrid = (GridView) profile.get().findViewById(R.id.gridview);
        // Waits for the grid to fill, so the counts read next come from loaded data.
        items(profileGrid, 6);
        assertEquals(Arrays.asList("Anna", "8", "1", "1"), Arrays.asList(text(profile.get(), R.id.person_name),
                text(profile.get(), R.id.personal_comic_num), text(profile.get(), R.id.personal_fans_num),
                text(profile.get(), R.id.personal_follow_num)));
        // Back on main, the detail dialog is still showing and is closed with its own button.
        PeopleSteps.back(profile, main);
        detail.findViewById(R.id.personal_detail_backImageButton).performClick();

        // her fans and whom she follows, with her follow state of each
        main.get().findViewById(R.id.personal_follow_layout).performClick();
        // PeopleSteps.list opens the list, checks its title, reads its rows and goes back; Carl
        // shows "Following" since she follows him.
        assertEquals(Arrays.asList(Arrays.asList("Carl", "Following")), PeopleSteps.list(main, "I follow"));
        main.get().findViewById(R.id.personal_fans_layout).performClick();
        ActivityController<ListWithTitleActivity> fans = PeopleSteps.listScreen(main, "My followers");
        final ListView fanRows = (ListView) fans.get().findViewById(R.id.listView);
        // Bob follows her but she does not follow him, so his row offers "Follow".
        assertEquals(Arrays.asList(Arrays.asList("Bob", "Follow")), PeopleSteps.rows(fanRows));
        // a row's button follows that fan back
        fanRows.getChildAt(0).findViewById(R.id.fans_follow_layout).performClick();
        // The row turns to "Friends" once the follow is mutual; the server is then checked
        // directly.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return PeopleSteps.rows(fanRows).get(0).contains("Friends");
            }
        }, 10000L);
        assertTrue(Social.follows(me, PeopleSteps.idOf(bob)));
        PeopleSteps.back(fans, main);
        // Main's follows count refreshes only after returning: Carl plus Bob gives 2.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return text(main.get(), R.id.personal_follow_num).equals("2");
            }
        }, 10000L);
        assertEquals("2", text(main.get(), R.id.personal_follow_num));

        // the avatar's popup shares it: the share sheet's "Save" puts it in the gallery
        main.get().findViewById(R.id.personal_avatar_imgView).performClick();
        // The popup the avatar tap opened, taken as the application's latest popup window.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.share_avatar_layout).performClick();
        // Retried until the share sheet's dialog shows a "Save" that can be clicked; click returns
        // false before then.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return PeopleSteps.dialog() != null && PeopleSteps.click(PeopleSteps.dialog().getWindow().getDecorView(), "Save");
            }
        }, 10000L);
        assertTrue(PeopleSteps.toasted("Saved to the gallery"));
        // Exactly one image ends up in the NieNie folder on external storage.
        assertEquals(1, new File(Environment.getExternalStorageDirectory(), "NieNie").list().length);
    }

    @Test
    public void aNewUserSeesAnEmptyProfileAndEmptyFansAndFollowsLists() throws Exception {
        // Fresh server, and the logged-in user has posted nothing and has no follows.
        AppHost.server();
        final ActivityController<MainActivity> main = PeopleSteps.userWithAvatar("Anna");
        PeopleSteps.personalTab(main);
        View pull = main.get().findViewById(R.id.personalRefreshGridView);
        assertEquals(Arrays.asList("0", "0", "0"), Arrays.asList(text(main.get(), R.id.personal_comic_num),
                text(main.get(), R.id.personal_fans_num), text(main.get(), R.id.personal_follow_num)));
        // The grid has no media items, and the profile shows its empty text in their place.
        assertEquals(Collections.emptyList(), items((GridView) pull.findViewById(R.id.gridview)));
        assertTrue(AppHost.visibleTexts(pull).contains("You have no comics yet"));
        main.get().findViewById(R.id.personal_fans_layout).performClick();
        // emptyList checks the title, waits for the empty text, and fails if the list view itself
        // is visible.
        assertEquals("You have no followers yet", PeopleSteps.emptyList(main, "My followers"));
        main.get().findViewById(R.id.personal_follow_layout).performClick();
        assertEquals("You are not following anyone yet", PeopleSteps.emptyList(main, "I follow"));
    }

    @Test
    public void anotherUsersProfileShowsTheirPublicMediaAndItsButtonFollowsAndUnfollowsThem() throws Exception {
        AppHost.server();
        // Bob posts eight items, the last private; Carl follows Bob, and after her login Bob
        // follows her.
        String bob = PeopleSteps.user("30001", "Bob");
        final int bobId = PeopleSteps.idOf(bob);
        String carl = PeopleSteps.user("30002", "Carl");
        for (int i = 0; i < 8; i++) {
            PeopleSteps.post(bobId, "bob " + i, i != 7, 0x33CC66);
        }
        PeopleSteps.follows(carl, bobId);
        ActivityController<MainActivity> main = PeopleSteps.userWithAvatar("Anna");
        int me = PeopleSteps.me();
        PeopleSteps.follows(bob, me);

        // from her fans list to Bob's profile: his public media, his counts, and a follow button (he follows her)
        PeopleSteps.personalTab(main);
        main.get().findViewById(R.id.personal_fans_layout).performClick();
        ActivityController<ListWithTitleActivity> fans = PeopleSteps.listScreen(main, "My followers");
        ((ListView) fans.get().findViewById(R.id.listView)).getChildAt(0).findViewById(R.id.fans_person_layout)
                .performClick();
        // The fan row's person area opens Bob's profile, from the fans screen rather than main.
        final ActivityController<OtherPersonActivity> profile = PeopleSteps.open(fans, OtherPersonActivity.class);
        final View pull = profile.get().findViewById(R.id.ta_personalRefreshGridView);
        final GridView grid = (GridView) pull.findViewById(R.id.gridview);
        // Another user's profile leaves out his private 5008, so the first page of six runs from
        // 5007 down to 5002.
        assertEquals(Arrays.asList(5007, 5006, 5005, 5004, 5003, 5002), items(grid, 6));
        // The count "7" counts only public media; fans 1 is Carl, follows 1 is Anna, and the
        // button reads "Follow" as she does not follow him yet.
        assertEquals(Arrays.asList("Bob", "7", "1", "1", "ID: " + bobId, "Follow"), profile(profile));
        PeopleSteps.pullUp(pull, grid);
        // One more pull up brings the last public item, 5001, as the seventh.
        assertEquals(5001, (int) items(grid, 7).get(6));
        PeopleSteps.tapItem(grid, 0);
        PeopleSteps.idle(500);
        Dialog detail = PeopleSteps.dialog();
        assertEquals(Arrays.asList("Bob's comics"), AppHost.visibleTexts(detail.findViewById(R.id.personal_detail_titleTextView)));
        // The pager holds all seven items the grid has loaded.
        assertEquals(7, ((ViewPager) detail.findViewById(R.id.personal_detail_viewpager)).getAdapter().getCount());
        detail.findViewById(R.id.personal_detail_backImageButton).performClick();

        // following him back makes them friends; she shows in his fans list
        profile.get().findViewById(R.id.ta_person_header_follow_state).performClick();
        // Waits for both the button and the fans count, since they may refresh at different times.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return profile(profile).contains("Friends") && profile(profile).get(2).equals("2");
            }
        }, 10000L);
        assertEquals(Arrays.asList("Bob", "7", "2", "1", "ID: " + bobId, "Friends"), profile(profile));
        profile.get().findViewById(R.id.ta_personal_fans_layout).performClick();
        // Her own row shows only her name, with no follow button; Carl's row shows her follow
        // state toward him.
        assertEquals(Arrays.asList(Collections.singletonList("Anna"), Arrays.asList("Carl", "Follow")),
                PeopleSteps.list(profile, "Followers"));
        profile.get().findViewById(R.id.ta_personal_follow_layout).performClick();
        assertEquals(Arrays.asList(Collections.singletonList("Anna")), PeopleSteps.list(profile, "Following"));

        // and unfollowing takes it back
        profile.get().findViewById(R.id.ta_person_header_follow_state).performClick();
        // Unfollowing brings the fans count back to 1 and the button back to "Follow".
        until(new Callable<Boolean>() {
            public Boolean call() {
                return profile(profile).contains("Follow") && profile(profile).get(2).equals("1");
            }
        }, 10000L);
        assertEquals(Arrays.asList("Bob", "7", "1", "1", "ID: " + bobId, "Follow"), profile(profile));
    }

    /** The profile's name, media, fans and follows counts, number and follow button text. */
    private static List<String> profile(ActivityController<OtherPersonActivity> profile) {
        // Index 2 is the fans count, which the waits above compare against.
        OtherPersonActivity screen = profile.get();
        return Arrays.asList(text(screen, R.id.ta_person_name), text(screen, R.id.ta_personal_comic_num),
                text(screen, R.id.ta_personal_fans_num), text(screen, R.id.ta_personal_follow_num),
                text(screen, R.id.ta_person_nienie_id), text(screen, R.id.search_follow_state_text));
    }

    @Test
    public void searchListsRecommendedUsersByPagesFindsByNameOrNumberAndItsRowsFollowAndOpenProfiles()
            throws Exception {
        AppHost.server();
        // Seven users with one public comic each; Jon, the last, gets a second one.
        List<String> names = Arrays.asList("Dora", "Emil", "Finn", "Gus", "Hana", "Ivan", "Jon");
        int[] ids = new int[names.size()];
        for (int i = 0; i < names.size(); i++) {
            ids[i] = PeopleSteps.idOf(PeopleSteps.user("3000" + i, names.get(i)));
            PeopleSteps.post(ids[i], names.get(i) + "'s comic", true, 0xCC3366);
        }
        PeopleSteps.post(ids[6], "Jon's second comic", true, 0xCC3366);
        final ActivityController<MainActivity> main = PeopleSteps.userWithAvatar("Anna");
        int me = PeopleSteps.me();

        // from the empty follow page: the users most worth following, five a page
        main.get().findViewById(R.id.empty_follow_btn).performClick();
        final ActivityController<SearchFriendsActivity> search = PeopleSteps.open(main, SearchFriendsActivity.class);
        final View pull = search.get().findViewById(R.id.activity_search_friends_list_layout);
        final ListView list = (ListView) search.get().findViewById(R.id.activity_search_friends_listView);
        // Recommendations come five a page; Jon leads with two comics, then the others follow in
        // the order they registered.
        assertEquals(Arrays.asList("Jon", "Dora", "Emil", "Finn", "Gus"), PeopleSteps.users(list, 5));
        assertEquals(Arrays.asList("Jon", "2 comics, 0 likes", "Follow"), PeopleSteps.rows(list).get(0));
        // The second page adds Hana and Ivan to make seven, and a further pull up only toasts that
        // nothing is left.
        PeopleSteps.pullUp(pull, list);
        assertEquals(Arrays.asList("Jon", "Dora", "Emil", "Finn", "Gus", "Hana", "Ivan"), PeopleSteps.users(list, 7));
        PeopleSteps.pullUp(pull, list);
        assertTrue(PeopleSteps.toasted("No more items"));

        // a row's button follows that user
        list.setSelection(0);
        // Back at the top, the idle lets Dora's row be laid out so it can be found among the
        // list's children.
        PeopleSteps.idle(300);
        final View dora = PeopleSteps.row(list, "Dora");
        dora.findViewById(R.id.search_follow_layout).performClick();
        until(new Callable<Boolean>() {
            public Boolean call() {
                return AppHost.visibleTexts(dora).contains("Following");
            }
        }, 10000L);
        // ids[0] is Dora, so the server now records her follow.
        assertTrue(Social.follows(me, ids[0]));

        // a typed name, and a typed number, find that user; a row opens the profile
        PeopleSteps.search(search.get(), "emil");
        // Lower-case "emil" finds Emil; a search result row shows his name and button but no comic
        // counts.
        assertEquals(Collections.singletonList("Emil"), PeopleSteps.users(list, 1));
        assertEquals(Arrays.asList("Emil", "Follow"), PeopleSteps.rows(list).get(0));
        // Searching by the numeric id alone finds Jon.
        PeopleSteps.search(search.get(), String.valueOf(ids[6]));
        until(new Callable<Boolean>() {
            public Boolean call() {
                return PeopleSteps.users(list).equals(Collections.singletonList("Jon"));
            }
        }, 10000L);
        // A row's person area opens that user's profile, checked by its name.
        PeopleSteps.row(list, "Jon").findViewById(R.id.search_person_layout).performClick();
        ActivityController<OtherPersonActivity> jon = PeopleSteps.open(search, OtherPersonActivity.class);
        assertEquals("Jon", PeopleSteps.text(jon.get(), R.id.ta_person_name));
        PeopleSteps.back(jon, search);

        // a name nobody has finds nobody; clearing the box brings back the recommendations alone
        PeopleSteps.search(search.get(), "zed");
        // No match shows the "nobody found" view.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return search.get().findViewById(R.id.activity_search_friends_null).getVisibility() == View.VISIBLE;
            }
        }, 10000L);
        // Clearing hides that view and brings back the first page of recommendations.
        search.get().findViewById(R.id.activity_search_friends_clear).performClick();
        assertEquals(View.GONE, search.get().findViewById(R.id.activity_search_friends_null).getVisibility());
        assertEquals(Arrays.asList("Jon", "Dora", "Emil", "Finn", "Gus"), PeopleSteps.users(list, 5));

        // an empty search is refused: nobody is found
        PeopleSteps.search(search.get(), "");
        // An empty query shows the "nobody found" view and hides the list altogether.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return search.get().findViewById(R.id.activity_search_friends_null).getVisibility() == View.VISIBLE;
            }
        }, 10000L);
        assertEquals(View.GONE, list.getVisibility());

        // the home feed's search button opens the search too
        PeopleSteps.back(search, main);
        // The feed's search button must open the search screen too; open fails if it does not
        // start.
        main.get().findViewById(R.id.search_firends_btn).performClick();
        PeopleSteps.open(main, SearchFriendsActivity.class);
    }

    @Test
    public void findFriendsListsContactsWhoDoNotUseTheAppInvitesThemBySmsOrThroughQqAndBindsAccounts() throws Exception {
        AppHost.server();
        // the phone's contacts; Eve uses the app; QQ is installed
        PhoneContacts.add("Gil", "13900000002", "Fay", "13900000001", "Eve", "13900000003");
        Session.registerPhone("13900000003", "secret3");
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        // With a QQ package present, the QQ invite path finds QQ installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(qq);
        ActivityController<MainActivity> main = PeopleSteps.phoneUserWithAvatar("13812345678", "secret1", "Anna");
        PeopleSteps.personalTab(main);
        main.get().findViewById(R.id.person_friends).performClick();
        ActivityController<FindFriendsActivity> find = PeopleSteps.open(main, FindFriendsActivity.class);

        // her contacts who do not use the app; a row's button texts them an invitation
        find.get().findViewById(R.id.phone_invite_layout).performClick();
        ActivityController<InviteFriendsActivity> invite = PeopleSteps.open(find, InviteFriendsActivity.class);
        ListView list = PeopleSteps.contacts(invite.get());
        // Only Fay and Gil are listed, Fay first though Gil was added first.
        assertEquals(Arrays.asList(Arrays.asList("Fay", "Invite"), Arrays.asList("Gil", "Invite")), PeopleSteps.rows(list));
        PeopleSteps.row(list, "Fay").findViewById(R.id.cell_find_friends_button_hudong).performClick();
        // The invite is an SMS view intent to Fay's number, carrying the app's fixed invitation
        // text.
        Intent sms = shadowOf(invite.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals("13900000001", sms.getStringExtra("address"));
        assertEquals("Make comics with me!  Get the app and make comics with me.", sms.getStringExtra("sms_body"));
        PeopleSteps.back(invite, find);

        // Weibo is not bound: its screen binds it (she has no Weibo friends yet)
        find.get().findViewById(R.id.weibo_invite_layout).performClick();
        invite = PeopleSteps.open(find, InviteFriendsActivity.class);
        assertTrue(PeopleSteps.text(invite.get(), R.id.view_find_friends_textview_tip).startsWith("Bind your Weibo account."));
        // The bind button binds Weibo; with no Weibo friends the screen toasts that none were
        // found.
        invite.get().findViewById(R.id.view_find_friends_imagebutton_login_or_bind).performClick();
        assertTrue(PeopleSteps.toasted("No mutual friends found"));
        // The server's account for her token now has a Weibo binding.
        Accounts.Account anna = Accounts.byToken(WePlayerMgr.getUserData().getToken());
        assertTrue(anna.bind.containsKey("weibo"));
        PeopleSteps.back(invite, find);

        // QQ: bound from its screen too, then its button invites through a QQ share
        find.get().findViewById(R.id.qq_invite_layout).performClick();
        final ActivityController<InviteFriendsActivity> qqInvite = PeopleSteps.open(find, InviteFriendsActivity.class);
        qqInvite.get().findViewById(R.id.view_find_friends_imagebutton_login_or_bind).performClick();
        // The QQ share button shows only once the bind has gone through.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return qqInvite.get().findViewById(R.id.view_find_friends_linearlayout_inviteqq_button)
                        .getVisibility() == View.VISIBLE;
            }
        }, 10000L);
        assertTrue(anna.bind.containsKey("qq"));
        // The share's outcome is checked through its toast.
        qqInvite.get().findViewById(R.id.view_find_friends_button_inviteqq).performClick();
        assertTrue(PeopleSteps.toasted("Shared successfully"));
    }

    @Test
    public void aPhoneUserWhoAlsoBoundQqSeesHerContactsToInvite() throws Exception {
        AppHost.server();
        PhoneContacts.add("Gil", "13900000002", "Fay", "13900000001");
        // registerPhone returns the new account's token, which the QQ bind on another phone uses
        // before she logs in here.
        PeopleSteps.boundQq(Session.registerPhone("13812345678", "secret1"), "30009");
        ActivityController<MainActivity> main = PeopleSteps.phoneLoginWithAvatar("13812345678", "secret1", "Anna");
        PeopleSteps.personalTab(main);
        main.get().findViewById(R.id.person_friends).performClick();
        ActivityController<FindFriendsActivity> find = PeopleSteps.open(main, FindFriendsActivity.class);
        find.get().findViewById(R.id.phone_invite_layout).performClick();
        ActivityController<InviteFriendsActivity> invite = PeopleSteps.open(find, InviteFriendsActivity.class);
        ListView list = PeopleSteps.contacts(invite.get());
        // Having QQ bound too leaves the contacts list unchanged: the same two rows to invite.
        assertEquals(Arrays.asList(Arrays.asList("Fay", "Invite"), Arrays.asList("Gil", "Invite")), PeopleSteps.rows(list));
    }
}
