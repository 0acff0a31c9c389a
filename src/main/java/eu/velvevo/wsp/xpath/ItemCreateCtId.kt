/*
 * Implements the XPath function itemCreateCtId, which takes an optional name of a dialog variable
 * and returns a new id as a string. With a non-empty name, ids already handed out are kept in a
 * set stored in that dialog variable. Each call passes that set to WspSvcCtId.createCtId and then
 * adds the id it returns.
 */
package eu.velvevo.wsp.xpath

import com.velvevo.m.co.xpath.dom.ZXPath
import eu.velvevo.core.dialog.IDialog
import eu.velvevo.wsp.wspsvc.ctid.WspSvcCtId
import com.velvevo.xsldom.xpath.Expression
import com.velvevo.xsldom.xpath.XPathContext
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException
import com.velvevo.xsldom.xpath.objects.XObject
import com.velvevo.xsldom.xpath.objects.XString

class ItemCreateCtId : ZXPath() {

   /**
    * Accepts zero or one argument. More than one is rejected before setArg is called.
    */
   override fun checkNumberArgs(pArgNum: Int) { if (pArgNum > 1) { throw WrongNumberArgsException("0 or 1") } }

   override fun setArg(pArg: Expression, pArgNum: Int) {
      when (pArgNum) {
         0 -> fUniversVarSet = pArg
         else -> throw WrongNumberArgsException("0 or 1")
      }
   }

   private var fUniversVarSet: Expression? = null


   /**
    * With no argument or an empty name, createCtId gets null and nothing is recorded.
    */
   override fun xExecute(pCtx: XPathContext): XObject = (wGetDialogFromCtx(pCtx) as IDialog).let { vDial ->
      val vUniversVarSet = fUniversVarSet?.execute(pCtx)?.str()
      // Set of ids already used in the dialog, kept in a dialog variable to avoid duplicates
      val vUniversBf = vUniversVarSet?.takeIf { it.isNotEmpty() }?.run {
         // The set is reused if the variable already exists, otherwise a new one is stored. Two
         // calls with 'ids' in one dialog mean the second passes a set already holding the first
         // id.
         vDial.getVar(this) as MutableSet<String>? ?: HashSet<String>().also { vDial.setVar(this, it) }
      }
      val vCtId = WspSvcCtId.createCtId("", 6, vUniversBf)
      vUniversBf?.add(vCtId)
      return XString(vCtId)
   }

   /**
    * Writes the call back as itemCreateCtId(arg), or itemCreateCtId() when there is no argument.
    */
   override fun serialize(pOut: StringBuilder) {
      pOut.append("itemCreateCtId(")
      fUniversVarSet?.serialize(pOut)
      pOut.append(")")
   }

}
