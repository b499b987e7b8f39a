/*
 * RecyclerView adapter that is also a java.util.List, with every list method forwarding to one
 * internal ArrayList that also gives the item count. Holders come from the HolderCreator passed to
 * the constructor. On bind, each item view gets the bound item as its tag and this adapter as its
 * click listener. onClick marks that view selected, clears its siblings and hands the tagged item
 * to the OnChildClickListener. No list method notifies RecyclerView, so the caller must call a
 * notify method after changing content.
 */
package com.callara.vlive.ui.adapter;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.callara.vlive.base.BaseHolder;

/**
 * 简单项目适配器，该适配器中可以添加针对单项的操作
 *
 */
public class EzAdapter<D> extends RecyclerView.Adapter<BaseHolder<D>> implements View.OnClickListener, java.util.List<D> {
    /**
     * <code><b>items</b></code>以线性结构存储分项数据。
     */
    private java.util.List<D> items = new java.util.ArrayList<>();

    /**
     * Builds every holder; it is set only in the constructor and may be null, in which case
     * onCreateViewHolder returns null.
     */
    private HolderCreator<D> holderCreator;

    /**
     * {@link OnChildClickListener}将用于公开项目视图(ViewHolder.itemView)单击事件。
     */
    private OnChildClickListener<D> childClickListener;

    public D getItem(int position) {
        // Unlike get, an out-of-range index gives null instead of an exception: with three items,
        // getItem(3) and getItem(-1) return null while get(3) throws IndexOutOfBoundsException.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public final void onBindViewHolder(BaseHolder<D> holder, int position) {
        // The tag carries the item to onClick, which has no position to look it up; if items
        // change without a notify, the tag still holds the item bound last.
        holder.itemView.setOnClickListener(this);
        holder.itemView.setTag(items.get(position));
        holder.bind(items.get(position));
    }

    @Override
    public BaseHolder<D> onCreateViewHolder(ViewGroup parent, int viewType) {
        if (null != holderCreator) {
            return holderCreator.createHolder(parent, viewType);
        }

        return null;
    }

    @CallSuper
    @Override
    public void onViewAttachedToWindow(BaseHolder<D> holder) {
        // Because of @CallSuper, an override must call this so the holder still receives
        // onItemAttached.
        holder.onItemAttached();
    }

    @CallSuper
    @Override
    public void onViewRecycled(BaseHolder<D> holder) {
        holder.onItemRecycled();
    }

    /**
     * 构造函数。
     *
     * @param data          分项数据列表
     * @param holderCreator 持有人创造者的实例
     */
    public EzAdapter(java.util.List<D> data, HolderCreator<D> holderCreator) {
        // Items are copied into the adapter's own list, so later changes to data are not seen
        // here; a null data list throws NullPointerException from addAll.
        this.items.addAll(data);
        this.holderCreator = holderCreator;
    }

    @Override
    public boolean add(D d) {
        return this.items.add(d);
    }

    @Override
    public void add(int index, D element) {
        this.items.add(index, element);
    }

    @Override
    public boolean addAll(@NonNull java.util.Collection<? extends D> c) {
        return this.items.addAll(c);
    }

    @Override
    public boolean addAll(int index, @NonNull java.util.Collection<? extends D> c) {
        return this.items.addAll(index, c);
    }

    @Override
    public void clear() {
        this.items.clear();
    }

    @Override
    public boolean contains(Object o) {
        return this.items.contains(o);
    }

    @Override
    public boolean containsAll(@NonNull java.util.Collection<?> c) {
        return this.items.containsAll(c);
    }

    @Override
    public final int getItemCount() {
        return this.items.size();
    }

    @Override
    public D get(int index) {
        return items.get(index);
    }

    @Override
    public int indexOf(Object o) {
        return this.items.indexOf(o);
    }

    @Override
    public boolean isEmpty() {
        return items.isEmpty();
    }

    @NonNull
    @Override
    public java.util.Iterator<D> iterator() {
        return this.items.iterator();
    }

    @Override
    public int lastIndexOf(Object o) {
        return this.items.lastIndexOf(o);
    }

    @NonNull
    @Override
    public java.util.ListIterator<D> listIterator() {
        return this.items.listIterator();
    }

    @NonNull
    @Override
    public java.util.ListIterator<D> listIterator(int index) {
        return this.items.listIterator(index);
    }

    @Override
    public void onClick(View v) {
        v.setSelected(true);

        ViewParent parent = v.getParent();
        // Selection is exclusive only among direct children of the clicked view's parent
        // ViewGroup: the clicked view stays selected and every other child is cleared.
        if (parent instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) parent).getChildCount(); i++) {
                View view = ((ViewGroup) parent).getChildAt(i);
                if (!view.equals(v)) {
                    view.setSelected(false);
                }
            }
        }

        if (this.childClickListener != null) {
            // The tag is the item set in onBindViewHolder; the unchecked cast assumes bind did not
            // replace it with another object.
            this.childClickListener.onChildClick(v, (D) v.getTag());
        }
    }

    @Override
    public boolean remove(Object o) {
        return this.items.remove(o);
    }

    @Override
    public D remove(int index) {
        return this.items.remove(index);
    }

    @Override
    public boolean removeAll(@NonNull java.util.Collection<?> c) {
        return this.items.removeAll(c);
    }

    @Override
    public void replaceAll(java.util.function.UnaryOperator<D> operator) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            this.items.replaceAll(operator);
        } else {
            // Below Android N the list's own replaceAll is not available, so each element is
            // replaced in place through a ListIterator; for example, doubling [1, 2] yields [2,
            // 4].
            java.util.ListIterator<D> it = this.items.listIterator();
            while (it.hasNext()) {
                it.set(operator.apply(it.next()));
            }
        }
    }

    @Override
    public boolean retainAll(@NonNull java.util.Collection<?> c) {
        return this.items.retainAll(c);
    }

    @Override
    public D set(int index, D element) {
        return this.items.set(index, element);
    }

    public void setOnChildClickListener(OnChildClickListener<D> l) {
        this.childClickListener = l;
    }

    @Override
    public int size() {
        return this.items.size();
    }

    @Override
    public void sort(java.util.Comparator<? super D> c) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            this.items.sort(c);
        } else {
            // Collections.sort gives the same ordering where List.sort is missing.
            java.util.Collections.sort(this.items, c);
        }
    }

    @Override
    public java.util.Spliterator<D> spliterator() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return this.items.spliterator();
        }

        // Below Android N no spliterator is built and the caller receives null.
        return null;
    }

    @NonNull
    @Override
    public java.util.List<D> subList(int fromIndex, int toIndex) {
        // The sublist is a view of items, so changes through it alter the adapter's data, still
        // without notifying RecyclerView.
        return this.items.subList(fromIndex, toIndex);
    }

    @NonNull
    @Override
    public Object[] toArray() {
        return this.items.toArray();
    }

    @NonNull
    @Override
    public <T> T[] toArray(@NonNull T[] a) {
        return this.items.toArray(a);
    }

    /**
     * 持有人创造者接口。
     */
    public interface HolderCreator<D> {
        BaseHolder<D> createHolder(ViewGroup parent, int viewType);
    }

    /**
     * 子单击事件监听器接口
     */
    public interface OnChildClickListener<D> {
        void onChildClick(View v, D data);
    }
}
