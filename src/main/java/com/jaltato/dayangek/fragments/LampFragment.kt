/*
 * Hosts the controls of a lamp screen: six color swatches, a color picker, RGB text fields, an
 * animation list, two seek bars and three popup menus. Picker and swatch changes update the shared
 * red, green and blue fields and the colorBytes buffer, then post a 200 ms debounced message whose
 * handler resets the other swatches and rewrites the text fields. Seek bars and popup choices send
 * commands through the BleProtocolLamp instance that initBle wires to the hosting LampActivity.
 * onCreateView must call initViews before initBle, because initViews assigns lampActivity and
 * initBle dereferences it.
 */
package com.jaltato.dayangek.fragments

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.jaltato.dayangek.R
import com.jaltato.dayangek.activitys.LampActivity
import com.jaltato.dayangek.bean.LampMessage
import com.jaltato.dayangek.ble.BleProtocolLamp
import com.jaltato.dayangek.interfaces.IBleLinsenner
import com.jaltato.dayangek.utils.ToastUtils
import com.jaltato.dayangek.views.ColorPickView
import com.jaltato.dayangek.views.CommonInfoWindow
import com.jaltato.dayangek.views.CustomColorTextView

class LampFragment : Fragment() {
    var lampActivity: LampActivity? = null
    private var colorLayout: LinearLayout? = null
    private var colorPicker: ColorPickView? = null
    private var colorTextViews: ArrayList<CustomColorTextView?>? = ArrayList<CustomColorTextView?>()
    private var animList: ListView? = null
    private var animItems: ArrayList<AnimItem?>? = ArrayList<AnimItem?>()
    private var listAdapter: ModeListAdapter? = null
    /**
     * Slots 0 to 2 are written from the text fields, a tapped swatch or the animation list; toByte
     * keeps the low eight bits, so 200 is stored as -56.
     */
    private var colorBytes: ByteArray? = ByteArray(4)
    private var redEdit: EditText? = null
    private var greenEdit: EditText? = null
    private var blueEdit: EditText? = null
    private var colorSetButton: TextView? = null
    private var bleProtocol: BleProtocolLamp? = null
    private var infoWindow: CommonInfoWindow? = null
    private var modeLayout: RelativeLayout? = null
    private var dirLayout: RelativeLayout? = null
    private var settingsLayout: RelativeLayout? = null
    /**
     * -1 matches no row, since rows are highlighted when this equals position + 1 and positions
     * start at 0.
     */
    private var selectedAnimId = -1
    private var speedSeekBar: SeekBar? = null
    private var brightnessSeekBar: SeekBar? = null
    private var rootView: View? = null
    private fun initViews() {
        redEdit = rootView?.findViewById<EditText?>(R.id.edi_color_red)
        greenEdit = rootView?.findViewById<EditText?>(R.id.edi_color_green)
        blueEdit = rootView?.findViewById<EditText?>(R.id.edi_color_blue)
        colorSetButton = rootView?.findViewById<TextView?>(R.id.grb_color_set)
        colorSetButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                try {
                    // A blank or non-numeric field throws NumberFormatException, which the catch
                    // handles by resetting all three channels to 255 and showing them in the
                    // fields.
                    red = redEdit?.getText().toString().toInt()
                    green = greenEdit?.getText().toString().toInt()
                    blue = blueEdit?.getText().toString().toInt()
                } catch (e: java.lang.Exception) {
                    red = 255
                    green = 255
                    blue = 255
                    updateEditTexts()
                }
                // The catch path always passes this check with 255s; a typed value such as 300 or
                // -1 only shows the toast and leaves colorBytes unchanged.
                if (blue!! in 0..255 && red!! in 0 .. 255 && green!! in 0..255) {
                    colorBytes!![0] = red!!.toByte()
                    colorBytes!![1] = green!!.toByte()
                    colorBytes!![2] = blue!!.toByte()
                } else Toast.makeText(lampActivity, "颜色范围必须是0-255", Toast.LENGTH_SHORT).show()
            }
        })
        // initBle reads this field, so it must be assigned before initBle runs.
        lampActivity = getActivity() as LampActivity?
        colorLayout = rootView?.findViewById<LinearLayout?>(R.id.lin_color)!!
        colorPicker = rootView?.findViewById<ColorPickView?>(R.id.color_picker_view)
        colorPicker?.setOnColorChangedListener(colorChangeListener)
        val params = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // Raw ints here are pixels; one params object is shared by all six swatches.
        params.weight = 1.0f
        params.height = 100
        params.width = 100
        params.setMarginStart(40)
        // A recreated view starts both lists again, so they hold only this view's entries.
        colorTextViews?.clear()
        animItems?.clear()
        // Swatches get colorIds 1 to 6, the ids the refresh handler compares with selectedColorId,
        // and it indexes exactly these six entries.
        for (i in 1..6) {
            val view = CustomColorTextView(getActivity())
            view.setColorID(i)
            view.setMyOnClickListener(colorTextListener)
            colorTextViews?.add(view)
            colorLayout!!.addView(view, params)
        }
        animList = rootView?.findViewById<ListView?>(R.id.list_anim)
        // Ids run 1 to 4 in list order, so an item's id equals its position + 1, which getView
        // relies on to pick the highlighted row.
        animItems?.add(AnimItem(1, "七彩流水"))
        animItems?.add(AnimItem(2, "红白流动"))
        animItems?.add(AnimItem(3, "正向蓝底红点跑动"))
        animItems?.add(AnimItem(4, "反向蓝底红点跑动"))
        // The adapter is kept if the fragment instance outlives its view, and is bound again to
        // the new ListView.
        if (listAdapter == null) listAdapter = ModeListAdapter()
        animList?.setAdapter(listAdapter)
        animList?.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
                // getItemId returns the position, so id.toInt() is the row index; tapping row 2
                // stores id 3.
                selectedAnimId = animItems?.get(id.toInt())?.getId()!!
                colorBytes!![0] = selectedAnimId.toByte()
                listAdapter?.notifyDataSetChanged()
            }
        })
        modeLayout = rootView?.findViewById<RelativeLayout?>(R.id.rel_lamp_mode)
        dirLayout = rootView?.findViewById<RelativeLayout?>(R.id.rel_lamp_dir)
        settingsLayout = rootView?.findViewById<RelativeLayout?>(R.id.rel_lamp_set)

        brightnessSeekBar = rootView?.findViewById<SeekBar?>(R.id.lamp_seekbar_liangdu)
        brightnessSeekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {

            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            // Only the final position is sent, once the finger is released, not on every progress
            // change; command 2 goes with this bar's progress.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                seekBar?.let {
                    bleProtocol?.sendCommand(2, seekBar.getProgress())
                }

            }
        })
        speedSeekBar = rootView?.findViewById<SeekBar?>(R.id.lamp_seekbar_sudu)
        speedSeekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {

            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            // Same as the other bar, but sends command 3 with this bar's progress.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                seekBar?.let {
                    bleProtocol?.sendCommand(3, seekBar.getProgress())
                }

            }
        })

        modeLayout?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                showModeMenu(modeLayout, 1)
            }
        })
        dirLayout?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                showModeMenu(dirLayout, 2)
            }
        })
        settingsLayout?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                showModeMenu(settingsLayout, 3)
            }
        })
    }

    private fun initBle() {
        if (lampActivity != null) {
            // The listener reads bleProtocol when data arrives, not now, so assigning bleProtocol
            // a few lines later is enough.
            lampActivity!!.setBleListener(object : IBleLinsenner {
                override fun BleRvcDate(bs: ByteArray?) {
                    bleProtocol?.parseData(bs)
                }
            })
        }
        bleProtocol = BleProtocolLamp.getInstance()
        bleProtocol?.setActivity(lampActivity)
        // Throws if lampActivity is null, so this must follow initViews.
        bleProtocol?.setDeviceType(lampActivity?.getDeviceType()!!)

        // A window kept from an earlier view is reused, and its listener is replaced below to
        // capture current state.
        if (infoWindow == null) {
            infoWindow = CommonInfoWindow(lampActivity!!, 500, 600)
        }
        infoWindow!!.setListener(object : CommonInfoWindow.CastomPopWindowClikeLisenner {
            override fun onWindowClike(operate: Int, item: Int) {
            }

            override fun onWindClikeMsg(msg: LampMessage) {
                // A null lampActivity gives null here, not false, so sending still goes ahead in
                // that case.
                if (lampActivity?.isConnected() == false) {
                    ToastUtils.instance.show(lampActivity!!, "蓝牙未连接", Gravity.CENTER)
                    return
                }
                // Only the low byte is compared, so any command whose low eight bits are 0xAA is
                // routed to sendMode.
                if ((msg.command and 0xFF) == 0xAA)
                    bleProtocol?.sendMode(msg.value)
                else
                    bleProtocol?.sendCommand(msg.command, msg.value)
            }
        })
    }

    companion object {
        fun newInstance(): LampFragment {
            return LampFragment()
        }
    }

    /**
     * Each branch builds a fresh list for the shared popup; the device type is read for every
     * entry and throws if lampActivity is null.
     */
    private fun showModeMenu(view: View?, mode: Int?) {
        when (mode) {
            1 -> {
                // 灯光模式
                var lamp = ArrayList<LampMessage?>()
                // Every entry in this menu carries 0xAA, the value that the window listener in
                // initBle checks before calling sendMode.
                lamp.add(LampMessage(lampActivity?.getDeviceType()!!, 4, 0xAA, "模式1"))
                lamp.add(LampMessage(lampActivity?.getDeviceType()!!, 5, 0xAA, "模式2"))
                lamp.add(LampMessage(lampActivity?.getDeviceType()!!, 6, 0xAA, "模式3"))
                lamp.add(LampMessage(lampActivity?.getDeviceType()!!, 7, 0xAA, "模式4"))
                lamp.add(LampMessage(lampActivity?.getDeviceType()!!, 8, 0xAA, "模式5"))
                lamp.add(LampMessage(lampActivity?.getDeviceType()!!, 9, 0xAA, "模式6"))

                infoWindow?.setData(lamp)
            }

            2 -> {
                // 方向
                var dir = ArrayList<LampMessage?>();
                // The three entries differ only in the leading number and all carry 4.
                dir.add(LampMessage(lampActivity?.getDeviceType()!!, 1, 4, "正向"))
                dir.add(LampMessage(lampActivity?.getDeviceType()!!, 2, 4, "反向"))
                dir.add(LampMessage(lampActivity?.getDeviceType()!!, 3, 4, "循环"))

                infoWindow?.setData(dir)
            }

            3 -> {
                // 设置的
                var set = ArrayList<LampMessage?>();
                // The eight entries differ only in the leading number and all carry 5.
                set.add(LampMessage(lampActivity?.getDeviceType()!!, 1, 5, "渐变"))
                set.add(LampMessage(lampActivity?.getDeviceType()!!, 2, 5, "拖尾"))
                set.add(LampMessage(lampActivity?.getDeviceType()!!, 3, 5, "流水"))
                set.add(LampMessage(lampActivity?.getDeviceType()!!, 4, 5, "追光"))
                set.add(LampMessage(lampActivity?.getDeviceType()!!, 5, 5, "堆积"))
                set.add(LampMessage(lampActivity?.getDeviceType()!!, 6, 5, "拉幕"))
                set.add(LampMessage(lampActivity?.getDeviceType()!!, 7, 5, "流动"))
                set.add(LampMessage(lampActivity?.getDeviceType()!!, 8, 5, "跑马"))

                infoWindow?.setData(set)
            }

            else -> {}
        }
        // Runs for any mode, so a mode outside 1 to 3, or null, shows whatever data the window
        // last held.
        infoWindow?.showAsDropDown(view, 0, 5, 85)

    }

    /**
     * Last chosen channels from the picker, a swatch or the text fields; updateEditTexts and the
     * set button both read them.
     */
    var red: Int? = 0
    var green: Int? = 0
    var blue: Int? = 0
    private var colorChangeListener: ColorPickView.OnColorChangedListener =
        object : ColorPickView.OnColorChangedListener {
            // Channels are taken from the packed ARGB int, with alpha ignored; colorBytes is not
            // written here, only by the set button or a swatch.
            override fun onColorChange(color: Int) {
                red = Color.red(color)
                green = Color.green(color)
                blue = Color.blue(color)

                // Removing any pending refresh before posting makes a burst collapse into one:
                // changes at 0, 50 and 100 ms give one refresh at 300 ms.
                handler.removeMessages(refreshMessageId)
                handler.sendMessageDelayed(handler.obtainMessage(refreshMessageId), 200)
            }
        }
    /**
     * -1 matches none of the swatch ids 1 to 6, so before any tap every swatch is reset on
     * refresh.
     */
    private var selectedColorId = -1

    private var colorTextListener: CustomColorTextView.CustomColorTextViewListenner =
        object : CustomColorTextView.CustomColorTextViewListenner {
            override fun changeColoer(colorId: Int, r: Int, g: Int, b: Int) {
                // Stores the tapped swatch's colorId, so the refresh handler, which compares each
                // swatch's colorId against this value, keeps that swatch highlighted.
                selectedColorId = colorId
                // Writes the buffer directly, with no range check, as the values come from the
                // swatch itself.
                colorBytes!![0] = r.toByte()
                colorBytes!![1] = g.toByte()
                colorBytes!![2] = b.toByte()
                red = r
                green = g
                blue = b
                handler.removeMessages(refreshMessageId)
                handler.sendMessageDelayed(handler.obtainMessage(refreshMessageId), 200)
            }
        }

    /**
     * Plain holder for a list row's id and label.
     */
    inner class AnimItem {
        private var id: Int? = 0
        private var name: String? = ""

        constructor(id: Int?, name: String?) {
            setId(id)
            setName(name)
        }

        fun getId(): Int? {
            return id
        }

        fun setId(id: Int?) {
            this.id = id
        }

        fun getName(): String? {
            return name
        }

        fun setName(name: String?) {
            this.name = name
        }
    }

    /**
     * Reads animItems and selectedAnimId from the fragment, so notifyDataSetChanged after a tap is
     * enough to move the highlight.
     */
    inner class ModeListAdapter : BaseAdapter() {
        override fun getItem(position: Int): LampFragment.AnimItem? {
            return animItems?.get(position)
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()

        }

        override fun getCount(): Int {
            return animItems!!.size
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
            var convertView = convertView
            var mHolder: ModeViewHolder
            // A recycled row already holds its views in the tag, so views are looked up only for
            // new rows.
            if (convertView == null) {
                mHolder = ModeViewHolder()
                convertView =
                    LayoutInflater.from(lampActivity).inflate(R.layout.list_bt_item, parent, false)
                mHolder.nameView = convertView.findViewById<TextView>(R.id.name)
                mHolder.addressView = convertView.findViewById<TextView>(R.id.adress)
                mHolder.stateView = convertView.findViewById<TextView>(R.id.state)
                convertView.setTag(mHolder)
            } else {
                mHolder = convertView.getTag() as ModeViewHolder
            }
            mHolder.nameView?.setText(animItems?.get(position)?.getName())
            // Ties the highlight to the id order of animItems: position 0 matches id 1.
            if (selectedAnimId == position + 1) {
                mHolder.nameView?.setTextColor(Color.parseColor("#FA7254"))
            } else {
                mHolder.nameView?.setTextColor(Color.parseColor("#000000"))
            }
            // The row layout is shared with another list, so its two extra text views are hidden
            // here.
            mHolder.addressView!!.setVisibility(View.GONE)
            mHolder.stateView!!.setVisibility(View.GONE)
            return convertView
        }

        private inner class ModeViewHolder {
            var nameView: TextView? = null
            var addressView: TextView? = null
            var stateView: TextView? = null
        }
    }

    private val refreshMessageId = 0x10
    /**
     * On the main looper, so the swatch and text updates run on the UI thread even though messages
     * are posted with a delay.
     */
    private var handler = object : Handler(Looper.getMainLooper()) {
        // The check runs after the superclass dispatch, which catches every message here, whatever
        // posted it.
        override fun dispatchMessage(msg: Message) {
            super.dispatchMessage(msg)
            if (msg.what == refreshMessageId) {
                // Resets every swatch except the tapped one; a picker change leaves
                // selectedColorId alone, so the last tapped swatch stays marked.
                for (i in 0..5) {
                    val view: CustomColorTextView? = colorTextViews?.get(i)
                    if (view?.colorId != selectedColorId) view?.setdefState()
                }
                updateEditTexts()
            }
        }
    }

    /**
     * Writes the shared fields back into the text boxes; this is the path that makes picker and
     * swatch colors visible as numbers.
     */
    private fun updateEditTexts() {
        blueEdit?.setText(blue.toString())
        redEdit?.setText(red.toString())
        greenEdit?.setText(green.toString())
    }

    /**
     * Only the superclass runs; all setup happens in onCreateView.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {

        super.onActivityCreated(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // initViews then initBle must follow in this order; the returned view is the one just
        // inflated.
        rootView = inflater.inflate(R.layout.lamp_fragment, container, false)

        initViews()
        initBle()
        return rootView!!
    }

    /**
     * Only the superclass runs; the view fields keep their references until the next onCreateView
     * replaces them.
     */
    override fun onDestroyView() {

        super.onDestroyView()
    }
}
