/*
 * Lists the saved Blockly projects from a content provider and lets the user create, open, rename
 * and remove them. A CursorLoader queries rows not flagged deleted, newest update first, and feeds
 * the cursor into a CursorAdapter that shows each project's name and creation time. The toolbar
 * menu creates a project through the content resolver and opens it in CodeActivity; a tap opens an
 * existing row by its id. A long press starts an action mode whose rename and remove actions
 * update that row. currentActionMode tracks the open action mode so a new long press or onPause
 * can end it.
 */
package com.vellador.aisoylab.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.vellador.aisoylab.R;
import com.vellador.aisoylab.activity.CodeActivity;
import com.vellador.aisoylab.content.CodeContract;
import com.vellador.aisoylab.content.CodeContract.BlocklyProject;
import com.vellador.aisoylab.content.CodeContract.BlocklyProjects;

import java.text.DateFormat;

public class FragmentCodeProjects extends Fragment {

    /**
     * The contextual action mode currently shown, or null; the toolbar is hidden while a mode is
     * open.
     */
    ActionMode    currentActionMode = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // context, adapter and toolbar are final because the listeners below capture them.
        final Context context = inflater.getContext();
        final BlocklyProjectsAdapter adapter = new BlocklyProjectsAdapter(context, null);
        View view = inflater.inflate(R.layout.fragment_code_projects, null);

        final Toolbar toolbar = view.findViewById(R.id.appbar);
        final ListView listView = view.findViewById(R.id.list);


        toolbar.setTitle(getString(R.string.app_name));
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setElevation(8f);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        // Back navigation works only when the activity implements TabBarFragmentDelegate;
        // otherwise the click does nothing.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = getActivity();
                if (activity instanceof TabBarFragmentDelegate)
                    ((TabBarFragmentDelegate) activity).onFragmentPopBackStack();
            }
        });

        toolbar.inflateMenu(R.menu.code);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()){
                    // Only the new project item is handled; other menu items return false so the
                    // click is not consumed here.
                    case R.id.new_project:
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(R.string.new_project);
                        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_project_name, null);
                        builder.setView(dialogView);
                        final EditText editText = dialogView.findViewById(R.id.name);

                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.setPositiveButton(R.string.create, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The name is stored as typed, even when empty; the list then
                                // shows the unnamed label for it.
                                BlocklyProject bp = new BlocklyProject();
                                bp.setName(editText.getText().toString());
                                // The provider returns the new row's Uri, which becomes the data
                                // of the CodeActivity intent; a null Uri means the insert failed
                                // and an error dialog is shown instead.
                                Uri uri = context.getContentResolver().insert(BlocklyProjects.getUri(context), bp.toContentValues());
                                if (uri != null){
                                    startCodeActivity(context, uri);
                                } else {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setTitle(R.string.error);
                                    builder.setMessage(R.string.there_was_an_error);
                                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });

                                    builder.show();
                                }
                            }
                        });
                        builder.show();
                        return true;
                }
                return false;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // For a CursorAdapter the id is the row's _id, so id 7 gives the projects Uri with
                // /7 appended, naming that single project.
                Uri uri = Uri.withAppendedPath(BlocklyProjects.getUri(context), Long.toString(id));
                startCodeActivity(context, uri);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
                // Ends any action mode left from an earlier long press before starting a new one.
                if ( currentActionMode != null){
                    currentActionMode.finish();
                    currentActionMode = null;
                }
                Cursor cursor = adapter.getCursor();
                // If the cursor can't reach the pressed position, the long press is still consumed
                // but no action mode starts.
                if (! cursor.moveToPosition(position)) {
                    return true;
                }
                // Highlights the pressed row; onDestroyActionMode resets it to transparent.
                view.setBackgroundColor(context.getResources().getColor(R.color.darker_gray));
                // Reads the pressed project while the cursor sits on its row; the actions below
                // use this object rather than the cursor.
                final BlocklyProject bp = BlocklyProjects.fromCursorPosition(cursor);
                // The toolbar is hidden while the action mode shows its own bar.
                toolbar.setVisibility(View.GONE);
                getActivity().startActionMode(new ActionMode.Callback() {
                    @Override
                    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                        currentActionMode = actionMode;
                        actionMode.getMenuInflater().inflate(R.menu.code_project_actions, menu);
                        return true;
                    }

                    @Override
                    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                        // Returns false because the menu never changes after it is created.
                        return false;
                    }

                    @Override
                    public boolean onActionItemClicked(final ActionMode am, MenuItem menuItem) {
                        switch (menuItem.getItemId()){
                            case R.id.rename:
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle(R.string.rename);
                                View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_project_name, null);
                                builder.setView(dialogView);
                                final EditText editText = dialogView.findViewById(R.id.name);
                                editText.setText(bp.getName());

                                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        am.finish();
                                    }
                                });
                                builder.setPositiveButton(R.string.rename, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The mode is ended before the update, so the row
                                        // highlight and toolbar are restored whether or not the
                                        // rename succeeds.
                                        am.finish();
                                        bp.setName(editText.getText().toString());
                                        // The selection targets the single row by id, for example
                                        // _id=42; any updated row count other than one is reported
                                        // as an error.
                                        int rows = context.getContentResolver().update(BlocklyProjects.getUri(context), bp.toContentValues(), "_id=" + Long.toString(bp.getId()), null);
                                        if (rows != 1) {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                            builder.setTitle(R.string.error);
                                            builder.setMessage(R.string.there_was_an_error);
                                            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });

                                            builder.show();
                                        }
                                    }
                                });
                                builder.show();
                                return true;
                            case R.id.remove:
                                AlertDialog.Builder b = new AlertDialog.Builder(context);
                                b.setTitle(R.string.remove);
                                b.setMessage(R.string.remove_project_question);

                                b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        am.finish();
                                    }
                                });
                                b.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        am.finish();
                                        // Removal is a soft delete: the row stays in the provider
                                        // with its deleted flag set, and the loader's deleted = 0
                                        // filter leaves it out of the list.
                                        bp.setDeleted(true);
                                        context.getContentResolver().update(BlocklyProjects.getUri(context), bp.toContentValues(), "_id=" + Long.toString(bp.getId()), null);
                                    }
                                });
                                b.show();
                                return true;
                        }
                        // Any other action item simply ends the mode.
                        am.finish();
                        return true;
                    }

                    @Override
                    public void onDestroyActionMode(ActionMode actionMode) {
                        // Clears the field only if it still refers to this mode, so a newer mode
                        // started meanwhile is not forgotten.
                        if ( currentActionMode == actionMode)
                            currentActionMode = null;
                        // The toolbar comes back only when no other action mode is current.
                        if ( currentActionMode == null){
                            toolbar.setVisibility(View.VISIBLE);
                        }
                        view.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
                    }
                });

                return true;
            }


        });

            // Loader id 0 is the only loader this fragment uses; its callbacks feed the adapter
            // set here.
            listView.setAdapter(adapter);
            getLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<Cursor>() {
                @NonNull
                @Override
                public Loader<Cursor> onCreateLoader(int i, @Nullable Bundle bundle) {
                    // Selects rows whose deleted flag is 0, ordered by updated time, most recent
                    // first.
                    return new CursorLoader(context, CodeContract.BlocklyProjects.getUri(context), null, "deleted = 0", null, "updated DESC");
                }

                @Override
                public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
                    // changeCursor closes the previous cursor, so the adapter owns each cursor the
                    // loader delivers.
                    adapter.changeCursor(cursor);
                }

                @Override
                public void onLoaderReset(@NonNull Loader<Cursor> loader) {
                    // Detaches the cursor when the loader is reset so the adapter no longer reads
                    // from it.
                    adapter.changeCursor(null);
                }
            });

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends any open action mode when the fragment pauses so it does not stay on screen over
        // another view.
        if (currentActionMode != null){
            currentActionMode.finish();
            currentActionMode = null;
        }
    }

    /**
     * Opens CodeActivity with the project Uri as intent data; any exception from starting it is
     * caught and ignored, leaving the list on screen.
     */
    private void startCodeActivity(@NonNull Context context, @Nullable Uri uri) {
        Intent i = new Intent(context, CodeActivity.class);
        i.setData(uri);
        try {
            ActivityCompat.startActivity(context, i, null);
        } catch (Exception e){

        }
    }


    /**
     * Holds the row's text views in the view's tag so bindView can skip findViewById.
     */
    private static class ViewHolder {
        TextView nameTextView;
        TextView createdTextView;
    }

    private class BlocklyProjectsAdapter extends CursorAdapter {
        public BlocklyProjectsAdapter(Context context, Cursor cursor) {
            // autoRequery is false; fresh data arrives only through changeCursor from the loader.
            super(context, cursor, false);
        }
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = LayoutInflater.from(context).inflate(R.layout.list_item_blockly_project, null);
            ViewHolder holder = new ViewHolder();
            holder.nameTextView = view.findViewById(R.id.name);
            holder.createdTextView = view.findViewById(R.id.created);
            view.setTag(holder);
            return view;
        }
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder holder = (ViewHolder) view.getTag();

            // The adapter has already moved the cursor to this row's position before calling
            // bindView.
            BlocklyProject bp = BlocklyProjects.fromCursorPosition(cursor);

            // Set name
            String name = bp.getName();
            if ( TextUtils.isEmpty(name)) {
                name = context.getString(R.string.unnamed);
            }
            holder.nameTextView.setText(name);

            // Shows the creation time with a medium date and short time in the device locale.
            DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
            holder.createdTextView.setText(df.format(bp.getCreated()));
        }
    }
}
